/*
 * Handles each request as a short start command. The schedule and cancel actions set or remove an
 * alarm whose PendingIntent points back at this service with a SHOW action, and that action posts
 * the notification. The wear reminder repeats daily at the stored HH:mm time. The ovulation and
 * period reminders are single alarms computed from the stored last period date and cycle length,
 * and each SHOW schedules the next one. All settings come from the default SharedPreferences, and
 * each start ends with stopSelf.
 */
package cn.com.brinetec.basictemperature.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import cn.com.brinetec.basictemperature.BBTKeys;
import cn.com.brinetec.basictemperature.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Schedules and cancels the reminders that AlertActivity sets, and shows each one when its alarm
 * comes back here.
 */
public class AlertService extends Service implements BBTKeys {
    public static final String ACTION_ALERT_WEAR = "cn.com.brinetec.basictemperature.alertWear";
    public static final String ACTION_CANCEL_ALERT_WEAR = "cn.com.brinetec.basictemperature.cancelAlertWear";
    public static final String ACTION_ALERT_OVULATE = "cn.com.brinetec.basictemperature.alertOvulate";
    public static final String ACTION_CANCEL_ALERT_OVULATE = "cn.com.brinetec.basictemperature.cancelAlertOvulate";
    public static final String ACTION_ALERT_MENSTRUAL = "cn.com.brinetec.basictemperature.alertMenstrual";
    public static final String ACTION_CANCEL_ALERT_MENSTRUAL = "cn.com.brinetec.basictemperature.cancelAlertMenstrual";
    public static final String ACTION_SHOW_WEAR = "cn.com.brinetec.basictemperature.showAlertWear";
    public static final String ACTION_SHOW_OVULATE = "cn.com.brinetec.basictemperature.showAlertOvulate";
    public static final String ACTION_SHOW_MENSTRUAL = "cn.com.brinetec.basictemperature.showAlertMenstrual";

    private static final String CHANNEL_ID = "alert";
    private static final int NOTIFY_WEAR = 1;
    private static final int NOTIFY_OVULATE = 2;
    private static final int NOTIFY_MENSTRUAL = 3;
    /**
     * The ovulation and period reminders go off at this hour of their day.
     */
    private static final int ALERT_HOUR = 9;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action ends up as text that matches no case, so the switch never
        // receives null, which would throw.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        switch (action) {
            case ACTION_ALERT_WEAR:
                // Uses 22:00 when no time is stored; the alarm then fires every INTERVAL_DAY from
                // the next such moment.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        nextWearTime(sp.getString(KEY_ALERT_WEAR, "22:00")).getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, showIntent(ACTION_SHOW_WEAR));
                break;
            case ACTION_CANCEL_ALERT_WEAR:
                // Cancelling works because showIntent rebuilds an equal PendingIntent with the
                // same component, action and request code.
                alarmManager.cancel(showIntent(ACTION_SHOW_WEAR));
                break;
            case ACTION_ALERT_OVULATE:
                scheduleOvulateAlert(alarmManager, sp);
                break;
            case ACTION_CANCEL_ALERT_OVULATE:
                alarmManager.cancel(showIntent(ACTION_SHOW_OVULATE));
                break;
            case ACTION_ALERT_MENSTRUAL:
                scheduleMenstrualAlert(alarmManager, sp);
                break;
            case ACTION_CANCEL_ALERT_MENSTRUAL:
                alarmManager.cancel(showIntent(ACTION_SHOW_MENSTRUAL));
                break;
            case ACTION_SHOW_WEAR:
                notify(NOTIFY_WEAR, getString(R.string.alert_wear_text));
                break;
            case ACTION_SHOW_OVULATE:
                // The stored day count, default 1, fills the message.
                notify(NOTIFY_OVULATE, getString(R.string.alert_ovulate_text, sp.getInt(KEY_ALERT_OVULATE, 1)));
                // the next cycle's reminder
                scheduleOvulateAlert(alarmManager, sp);
                break;
            case ACTION_SHOW_MENSTRUAL:
                notify(NOTIFY_MENSTRUAL, getString(R.string.alert_menstrual_text, sp.getInt(KEY_ALERT_MENSTRUAL, 1)));
                // the next cycle's reminder
                scheduleMenstrualAlert(alarmManager, sp);
                break;
        }
        // stopSelf(startId) leaves the service running if a newer start has arrived in the
        // meantime.
        stopSelf(startId);
        // Not recreated after being killed; pending alarms still start it again through their
        // PendingIntents.
        return START_NOT_STICKY;
    }

    /**
     * The next moment at the "HH:mm" time, today or tomorrow.
     */
    private static Calendar nextWearTime(String time) {
        // A time without a colon, or with parts that are not numbers, throws here.
        String[] parts = time.split(":");
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        next.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time equal to or before now moves to tomorrow: at 23:00, "22:00" gives tomorrow at
        // 22:00; at 21:00 it gives today at 22:00.
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.DATE, 1);
        }
        return next;
    }

    /**
     * With the default setting of 1, the reminder falls 15 days before the next period.
     */
    private void scheduleOvulateAlert(AlarmManager alarmManager, SharedPreferences sp) {
        // an ovulation day is 14 days before the next period
        scheduleAlert(alarmManager, sp, ACTION_SHOW_OVULATE, 14 + sp.getInt(KEY_ALERT_OVULATE, 1));
    }

    private void scheduleMenstrualAlert(AlarmManager alarmManager, SharedPreferences sp) {
        scheduleAlert(alarmManager, sp, ACTION_SHOW_MENSTRUAL, sp.getInt(KEY_ALERT_MENSTRUAL, 1));
    }

    /**
     * Nothing is scheduled when nextAlert returns null; a new set with the same PendingIntent
     * replaces an earlier alarm of that kind.
     */
    private void scheduleAlert(AlarmManager alarmManager, SharedPreferences sp, String showAction, int daysBeforePeriod) {
        Calendar alert = nextAlert(sp.getString(KEY_PERIOD_LAST_DATE, ""),
                sp.getInt(KEY_PERIOD_LENGTH, 0), daysBeforePeriod);
        if (alert != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alert.getTimeInMillis(), showIntent(showAction));
        }
    }

    /**
     * The first reminder still to come: daysBeforePeriod days before a period, the last period
     * date plus whole cycles. Null without a last period date or a cycle length.
     */
    private static Calendar nextAlert(String lastPeriodDate, int cycleLength, int daysBeforePeriod) {
        Calendar alert = Calendar.getInstance();
        try {
            // The date is read as yyyy.MM.dd; a missing or unparsable one gives null.
            alert.setTime(new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).parse(lastPeriodDate));
        } catch (ParseException e) {
            return null;
        }
        // Also keeps the loop below from adding zero days forever.
        if (cycleLength <= 0) {
            return null;
        }
        // The parsed date carries a midnight time, so the reminder lands at 9:00:00.
        alert.set(Calendar.HOUR_OF_DAY, ALERT_HOUR);
        // For a cycle of 28 with daysBeforePeriod 15, the first candidate is 13 days after the
        // last period start; if that has passed, whole cycles are added until it lies in the
        // future.
        alert.add(Calendar.DATE, cycleLength - daysBeforePeriod);
        Calendar now = Calendar.getInstance();
        while (!alert.after(now)) {
            alert.add(Calendar.DATE, cycleLength);
        }
        return alert;
    }

    /**
     * Request code 0 is shared by all three kinds; the action keeps their PendingIntents apart,
     * and FLAG_UPDATE_CURRENT reuses an existing one.
     */
    private PendingIntent showIntent(String action) {
        Intent intent = new Intent(this, AlertService.class).setAction(action);
        return PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void notify(int id, String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        // Channels exist only from Android O on; creating one that already exists leaves it
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.alert), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        // Each kind has its own id, so a new reminder replaces the previous one of the same kind.
        manager.notify(id, builder.setSmallIcon(R.mipmap.rose)
                .setContentTitle(getString(R.string.alert))
                .setContentText(text)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
