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
    public static final String ACTION_SHOW_WEAR = "cn.com.brinetec.basictemperature.showAlertWear";
    public static final String ACTION_SHOW_OVULATE = "cn.com.brinetec.basictemperature.showAlertOvulate";

    private static final String CHANNEL_ID = "alert";
    private static final int NOTIFY_WEAR = 1;
    private static final int NOTIFY_OVULATE = 2;
    /**
     * The ovulation reminder goes off at this hour of its day.
     */
    private static final int OVULATE_ALERT_HOUR = 9;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        switch (action) {
            case ACTION_ALERT_WEAR:
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        nextWearTime(sp.getString(KEY_ALERT_WEAR, "22:00")).getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, showIntent(ACTION_SHOW_WEAR));
                break;
            case ACTION_CANCEL_ALERT_WEAR:
                alarmManager.cancel(showIntent(ACTION_SHOW_WEAR));
                break;
            case ACTION_ALERT_OVULATE:
                scheduleOvulateAlert(alarmManager, sp);
                break;
            case ACTION_CANCEL_ALERT_OVULATE:
                alarmManager.cancel(showIntent(ACTION_SHOW_OVULATE));
                break;
            case ACTION_SHOW_WEAR:
                notify(NOTIFY_WEAR, getString(R.string.alert_wear_text));
                break;
            case ACTION_SHOW_OVULATE:
                notify(NOTIFY_OVULATE, getString(R.string.alert_ovulate_text, sp.getInt(KEY_ALERT_OVULATE, 1)));
                // the next cycle's reminder
                scheduleOvulateAlert(alarmManager, sp);
                break;
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * The next moment at the "HH:mm" time, today or tomorrow.
     */
    private static Calendar nextWearTime(String time) {
        String[] parts = time.split(":");
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        next.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (!next.after(Calendar.getInstance())) {
            next.add(Calendar.DATE, 1);
        }
        return next;
    }

    private void scheduleOvulateAlert(AlarmManager alarmManager, SharedPreferences sp) {
        Calendar alert = nextOvulateAlert(sp.getString(KEY_PERIOD_LAST_DATE, ""),
                sp.getInt(KEY_PERIOD_LENGTH, 0), sp.getInt(KEY_ALERT_OVULATE, 1));
        if (alert != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alert.getTimeInMillis(), showIntent(ACTION_SHOW_OVULATE));
        }
    }

    /**
     * The first reminder still to come: daysAhead days before an ovulation day, which is 14 days
     * before the next period. Null without a last period date or a cycle length.
     */
    public static Calendar nextOvulateAlert(String lastPeriodDate, int cycleLength, int daysAhead) {
        Calendar alert = Calendar.getInstance();
        try {
            alert.setTime(new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).parse(lastPeriodDate));
        } catch (ParseException e) {
            return null;
        }
        if (cycleLength <= 0) {
            return null;
        }
        alert.set(Calendar.HOUR_OF_DAY, OVULATE_ALERT_HOUR);
        alert.add(Calendar.DATE, cycleLength - 14 - daysAhead);
        Calendar now = Calendar.getInstance();
        while (!alert.after(now)) {
            alert.add(Calendar.DATE, cycleLength);
        }
        return alert;
    }

    private PendingIntent showIntent(String action) {
        Intent intent = new Intent(this, AlertService.class).setAction(action);
        return PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void notify(int id, String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.alert), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        manager.notify(id, builder.setSmallIcon(R.mipmap.rose)
                .setContentTitle(getString(R.string.alert))
                .setContentText(text)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
