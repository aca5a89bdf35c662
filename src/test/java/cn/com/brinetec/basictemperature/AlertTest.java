/*
 * Checks the reminder screen against AlertService: each switch, time picker or days list on
 * AlertActivity writes preferences and starts the service with an action, and the service
 * schedules or cancels alarms or posts a notification. Robolectric only records started services,
 * so runStartedService takes the oldest recorded intent, checks its action and runs AlertService
 * with it by hand. Alarms are read back through the shadow AlarmManager. Firing an alarm records a
 * show action, which is run the same way before the notification is inspected. Tests that depend
 * on stored period data write the preferences first and then build a new screen.
 */
package cn.com.brinetec.basictemperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.brinetec.basictemperature.activity.AlertActivity;
import cn.com.brinetec.basictemperature.service.AlertService;
import cn.com.brinetec.basictemperature.view.EditTimePopWindow;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * J13: the reminder switches start AlertService, which schedules, cancels and shows the reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTest implements BBTKeys {
    /**
     * Every field and the service below share this one application, so preferences written here
     * are the ones the screen and service read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Shadow of the application's AlarmManager, used to read back, fire and count what
     * AlertService scheduled.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private AlertActivity alert;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so each test starts from a laid-out screen built
        // from the current preferences.
        alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
    }

    /** Runs AlertService with the intent the screen (or an alarm) last started it with. */
    private void runStartedService(String expectedAction) {
        // Takes the oldest start not yet consumed, so calls must follow the order in which the
        // screen or an alarm started the service; a start left over from an earlier step would be
        // taken here instead.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(expectedAction, started.getAction());
        // Runs onCreate and then one onStartCommand with flags 0 and start id 1, as the system
        // would for a first start.
        Robolectric.buildService(AlertService.class, started).create().startCommand(0, 1);
    }

    private SwitchButton switchOf(int id) {
        return alert.findViewById(id);
    }

    /**
     * Local time `days` from now at hour:00:00.000; for example (-5, 0) is midnight five days ago
     * and (7, 9) is 09:00 a week ahead.
     */
    private static Calendar daysFromToday(int days, int hour) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    @Test
    public void wearSwitchSchedulesTheDailyReminderAndCancelsIt() {
        // Turning the switch on stores the enabled flag and, with no time chosen yet, a default
        // time of 22:00.
        switchOf(R.id.switch_button_alert_wear).setChecked(true);
        assertTrue(prefs.getBoolean(KEY_ALERT_WEAR_ENABLE, false));
        assertEquals("22:00", prefs.getString(KEY_ALERT_WEAR, null));
        runStartedService(AlertService.ACTION_ALERT_WEAR);

        // peek leaves the alarm scheduled, so the cancel below has something to remove.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // The next 22:00 is later today, or tomorrow if that time has passed; either way it falls
        // within one day from now.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        // The interval shows the wear reminder repeats daily rather than firing once.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        switchOf(R.id.switch_button_alert_wear).setChecked(false);
        runStartedService(AlertService.ACTION_CANCEL_ALERT_WEAR);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pickedTimeIsShownAndSavedAndTurnsTheSwitchOff() {
        switchOf(R.id.switch_button_alert_wear).setChecked(true);
        // Drops the start caused by switching on, so the next start taken below is the one caused
        // by the picker.
        shadowOf(app).clearStartedServices();
        alert.findViewById(R.id.wear_alert).performClick();
        // The popup is not part of the activity's view tree; it is the view most recently added to
        // the window manager.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(alert.getWindowManager())).getViews();
        EditTimePopWindow window = (EditTimePopWindow) windows.get(windows.size() - 1);
        TimePicker picker = window.findViewById(R.id.time_picker);
        picker.setHour(7);
        picker.setMinute(5);
        // The label follows the picker at once, before the window closes.
        assertEquals("每天 07:05", ((TextView) alert.findViewById(R.id.alert_wear_time_text)).getText().toString());
        // Changing the time turns the reminder off and starts the cancel action, so a new time
        // takes effect only once the switch is turned on again.
        assertFalse(switchOf(R.id.switch_button_alert_wear).isChecked());
        assertEquals(AlertService.ACTION_CANCEL_ALERT_WEAR, shadowOf(app).getNextStartedService().getAction());

        window.dismiss();
        // The saved time is read back only after the window is dismissed.
        assertEquals("07:05", prefs.getString(KEY_ALERT_WEAR, null));
    }

    @Test
    public void choosingDaysAheadSavesThemAndTurnsTheSwitchOff() {
        switchOf(R.id.switch_button_alert_ovulate).setChecked(true);
        alert.findViewById(R.id.alert_ovulate).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The third list item means three days ahead, which is stored as 3 and shown as the
        // matching label.
        shadowOf(dialog).clickOnItem(2);
        assertEquals(3, prefs.getInt(KEY_ALERT_OVULATE, 0));
        assertEquals("提前三天", ((TextView) alert.findViewById(R.id.days_before_ovulate_text)).getText().toString());
        assertFalse(switchOf(R.id.switch_button_alert_ovulate).isChecked());
        // The default of true makes the check fail unless false was actually written.
        assertFalse(prefs.getBoolean(KEY_ALERT_OVULATE_ENABLE, true));
    }

    /**
     * Writes a last period lastPeriodDaysAgo days back at midnight, in the same yyyy.MM.dd form
     * used elsewhere, with a 28-day cycle and daysAhead. It then expects the alarm at 09:00 on day
     * expectedDaysFromToday and checks that switching off cancels it.
     */
    private void assertOvulateAlert(int lastPeriodDaysAgo, int daysAhead, int expectedDaysFromToday) {
        prefs.edit().putString(KEY_PERIOD_LAST_DATE, new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA)
                        .format(daysFromToday(-lastPeriodDaysAgo, 0).getTime()))
                .putInt(KEY_PERIOD_LENGTH, 28).putInt(KEY_ALERT_OVULATE, daysAhead).commit();
        // A new screen is built because the current one was created before these preferences were
        // written.
        alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
        switchOf(R.id.switch_button_alert_ovulate).setChecked(true);
        runStartedService(AlertService.ACTION_ALERT_OVULATE);
        // get removes the alarm from the shadow's queue; the cancel below must still leave no
        // alarm at all.
        assertEquals(daysFromToday(expectedDaysFromToday, 9).getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
        switchOf(R.id.switch_button_alert_ovulate).setChecked(false);
        runStartedService(AlertService.ACTION_CANCEL_ALERT_OVULATE);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Worked cases: a period 5 days ago puts day 14 at 9 days from now, and 2 days ahead gives 7.
     * A period 40 days ago puts that cycle's day 14 26 days back, so the next cycle's is 28 + 14 −
     * 40 = 2 days ahead, and 1 day ahead gives 1.
     */
    @Test
    public void ovulationReminderLandsDaysBeforeTheNextOvulationDay() {
        // ovulation 14 days before the next period: day 14 of a 28-day cycle
        assertOvulateAlert(5, 2, 14 - 5 - 2);
        // that cycle's ovulation day has passed: the next cycle's
        assertOvulateAlert(40, 1, 28 + 14 - 40 - 1);
    }

    @Test
    public void periodSwitchSchedulesShowsAndCancelsItsReminderAndStaysOn() throws Exception {
        // A fixed last period of 2026.12.01 with a 28-day cycle puts the next period on
        // 2026.12.29.
        prefs.edit().putString(KEY_PERIOD_LAST_DATE, "2026.12.01").putInt(KEY_PERIOD_LENGTH, 28).commit();
        alert.findViewById(R.id.alert_menstrual).performClick();
        // Three days ahead is chosen while the switch is still off, so unlike the ovulation case
        // the switch stays on once it is set below.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
        switchOf(R.id.switch_button_alert_menstrual).setChecked(true);
        runStartedService(AlertService.ACTION_ALERT_MENSTRUAL);
        // three days before the next period, 2026.12.29, or a later cycle's if that has passed
        Calendar expected = Calendar.getInstance();
        expected.setTime(new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA).parse("2026.12.26 09:00"));
        // Adds whole cycles until the time is in the future, so the expectation holds on whatever
        // day the test runs.
        while (!expected.after(Calendar.getInstance())) {
            expected.add(Calendar.DATE, 28);
        }
        assertEquals(expected.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

        // Firing the alarm records a start of the service with the show action, which is then run
        // by hand.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runStartedService(AlertService.ACTION_SHOW_MENSTRUAL);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The notification text carries the 3 days chosen above.
        assertEquals("距离经期还有3天", shadowOf(shown.get(0)).getContentText());

        // A new screen reads back the enabled flag and the chosen days from the preferences.
        alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
        assertTrue(switchOf(R.id.switch_button_alert_menstrual).isChecked());
        assertEquals("提前三天", ((TextView) alert.findViewById(R.id.days_before_menstrual_text)).getText().toString());
        switchOf(R.id.switch_button_alert_menstrual).setChecked(false);
        runStartedService(AlertService.ACTION_CANCEL_ALERT_MENSTRUAL);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void dueReminderPostsItsNotification() {
        switchOf(R.id.switch_button_alert_wear).setChecked(true);
        runStartedService(AlertService.ACTION_ALERT_WEAR);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runStartedService(AlertService.ACTION_SHOW_WEAR);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The wear notification's text is the fixed string resource, with no computed number in
        // it.
        assertEquals(app.getString(R.string.alert_wear_text), shadowOf(shown.get(0)).getContentText());
    }
}
