/*
 * Lets the user set three reminders: a daily wear time, and how many days ahead of ovulation and
 * of menstruation to be alerted. init reads the stored values from default SharedPreferences into
 * fields and text views, restores the switches and then attaches their listeners. Each switch
 * commits its enabled flag; when turned on it also commits the current value and starts
 * AlertService with a schedule action, and when turned off it starts the service with a cancel
 * action. onClick edits a value through a time popup or choice dialog and turns the matching
 * switch off, so the reminder must be switched on again to be scheduled with the new value.
 */
package cn.com.brinetec.basictemperature.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.brinetec.basictemperature.BBTKeys;
import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.base.BaseActivity;
import cn.com.brinetec.basictemperature.service.AlertService;
import cn.com.brinetec.basictemperature.view.EditTimePopWindow;
import cn.com.brinetec.basictemperature.view.SaveTimeSetting;

import com.kyleduo.switchbutton.SwitchButton;

public class AlertActivity extends BaseActivity implements View.OnClickListener, BBTKeys {

    /**
     * Item i means i+1 days ahead, so a stored lead count must stay within 1..4, since init and
     * the dialogs index these arrays at count minus one.
     */
    private static final String[] BEFORE_OVULATE_ITEMS = {"提前一天", "提前两天", "提前三天", "提前四天"};
    private static final String[] BEFORE_MENSTRUAL_ITEMS = {"提前一天", "提前两天", "提前三天", "提前四天"};

    /**
     * Used when no wear time is stored yet; it must keep the "HH:mm" shape that init splits on the
     * colon.
     */
    private static final String DEFAULT_ALERT_WEAR_TIME = "22:00";

    private SharedPreferences sharedPreferences;
    /**
     * One editor shared by every listener; each write is followed by commit(), which saves
     * synchronously before the next step runs.
     */
    private SharedPreferences.Editor editor;

    private SwitchButton switchButtonAlertWear;
    private SwitchButton switchButtonAlertOvulate;
    private SwitchButton switchButtonAlertMenstrual;

    private TextView alertWearText;
    private TextView daysBeforeOvulateText;
    private TextView daysBeforeMenstrualText;

    /**
     * Lead days for each reminder, 1..4, defaulting to 1 when nothing is stored; the dialogs
     * update them and the switch listeners commit them.
     */
    private int alertOvulateAhead;
    private int alertMenstrualAhead;

    /**
     * Wear reminder time; both stay 0 if the stored string does not split into exactly two parts.
     */
    private int alertWearHour;
    private int alertWearMin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        init();
    }

    private void init() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();

        ImageView backButton = findViewById(R.id.title_left_button);
        backButton.setImageResource(R.drawable.back_arrow_no_line);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title_text)).setText(R.string.alert);

        alertWearText = findViewById(R.id.alert_wear_time_text);

        daysBeforeOvulateText = findViewById(R.id.days_before_ovulate_text);
        daysBeforeMenstrualText = findViewById(R.id.days_before_menstrual_text);

        // Example: "22:00" splits into "22" and "00", giving hour 22 and minute 0; a part that is
        // not numeric makes parseInt throw.
        String[] strings = sharedPreferences.getString(KEY_ALERT_WEAR, DEFAULT_ALERT_WEAR_TIME).split(":");
        if (strings.length == 2) {
            alertWearHour = Integer.parseInt(strings[0]);
            alertWearMin = Integer.parseInt(strings[1]);
        }
        // %02d pads to two digits, so hour 7 and minute 5 show as "07:05" after the daily label.
        alertWearText.setText("每天 " + String.format("%02d", alertWearHour) + ":" + String.format("%02d", alertWearMin));

        alertOvulateAhead = sharedPreferences.getInt(KEY_ALERT_OVULATE, 1);
        alertMenstrualAhead = sharedPreferences.getInt(KEY_ALERT_MENSTRUAL, 1);
        // The default count 1 selects index 0, the first item.
        daysBeforeOvulateText.setText(BEFORE_OVULATE_ITEMS[alertOvulateAhead - 1]);
        daysBeforeMenstrualText.setText(BEFORE_MENSTRUAL_ITEMS[alertMenstrualAhead - 1]);

        switchButtonAlertWear = findViewById(R.id.switch_button_alert_wear);
        switchButtonAlertOvulate = findViewById(R.id.switch_button_alert_ovulate);
        switchButtonAlertMenstrual = findViewById(R.id.switch_button_alert_menstrual);

        // Switch states are restored before any listener is attached, so these setChecked calls
        // start no service.
        switchButtonAlertWear.setChecked(sharedPreferences.getBoolean(KEY_ALERT_WEAR_ENABLE, false));
        switchButtonAlertOvulate.setChecked(sharedPreferences.getBoolean(KEY_ALERT_OVULATE_ENABLE, false));
        switchButtonAlertMenstrual.setChecked(sharedPreferences.getBoolean(KEY_ALERT_MENSTRUAL_ENABLE, false));

        switchButtonAlertWear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The flag is committed first, so it is saved even when the service is told to
                // cancel.
                editor.putBoolean(KEY_ALERT_WEAR_ENABLE, isChecked);
                editor.commit();
                if (isChecked) {

                    // Stores the time currently shown, padded to "HH:mm", before AlertService is
                    // started with the schedule action.
                    editor.putString(KEY_ALERT_WEAR, String.format("%02d", alertWearHour) + ":" + String.format("%02d", alertWearMin));
                    editor.commit();
                    Intent intent = new Intent(AlertActivity.this, AlertService.class);
                    intent.setAction(AlertService.ACTION_ALERT_WEAR);
                    startService(intent);
                } else {
                    // Switching off only sends the cancel action; the stored time stays as it was.
                    Intent intent = new Intent(AlertActivity.this, AlertService.class);
                    intent.setAction(AlertService.ACTION_CANCEL_ALERT_WEAR);
                    startService(intent);

                }

            }
        });
        // Same pattern as the wear switch: commit the flag, and when on also commit the current
        // lead days before starting the schedule action.
        switchButtonAlertOvulate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editor.putBoolean(KEY_ALERT_OVULATE_ENABLE, isChecked);
                editor.commit();
                if (isChecked) {
                    editor.putInt(KEY_ALERT_OVULATE, alertOvulateAhead);
                    editor.commit();
                    Intent intent = new Intent(AlertActivity.this, AlertService.class);
                    intent.setAction(AlertService.ACTION_ALERT_OVULATE);
                    startService(intent);
                } else {
                    Intent intent = new Intent(AlertActivity.this, AlertService.class);
                    intent.setAction(AlertService.ACTION_CANCEL_ALERT_OVULATE);
                    startService(intent);
                }

            }
        });
        // Same pattern for the menstrual reminder, using alertMenstrualAhead as the stored lead
        // count.
        switchButtonAlertMenstrual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean(KEY_ALERT_MENSTRUAL_ENABLE, isChecked);
                editor.commit();
                if (isChecked) {
                    editor.putInt(KEY_ALERT_MENSTRUAL, alertMenstrualAhead);
                    editor.commit();
                    Intent intent = new Intent(AlertActivity.this, AlertService.class);
                    intent.setAction(AlertService.ACTION_ALERT_MENSTRUAL);
                    startService(intent);
                } else {
                    Intent intent = new Intent(AlertActivity.this, AlertService.class);
                    intent.setAction(AlertService.ACTION_CANCEL_ALERT_MENSTRUAL);
                    startService(intent);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wear_alert:
                // The save callback writes whatever alertWearHour and alertWearMin hold when it is
                // invoked, which is the last time the picker reported.
                EditTimePopWindow window = new EditTimePopWindow(this);
                window.setSaveTimeSetting(new SaveTimeSetting() {
                    @Override
                    public void saveTimeSetting() {
                        editor.putString(KEY_ALERT_WEAR, String.format("%02d", alertWearHour) + ":" + String.format("%02d", alertWearMin));
                        editor.commit();
                    }
                });
                window.show();
                // The picker is looked up after show() and preset before its listener is attached,
                // so presetting the hour and minute does not count as a change.
                TimePicker timePicker = window.findViewById(R.id.time_picker);
                timePicker.setIs24HourView(true);
                timePicker.setCurrentHour(alertWearHour);
                timePicker.setCurrentMinute(alertWearMin);
                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        // Any change switches the reminder off, which through the switch listener
                        // commits false and sends the cancel action; the new time is stored only
                        // by the save callback or when the switch is turned on again.
                        if (switchButtonAlertWear.isChecked()) {
                            switchButtonAlertWear.setChecked(false);
                        }

                        alertWearHour = hourOfDay;
                        alertWearMin = minute;
                        alertWearText.setText("每天 " + String.format("%02d", alertWearHour) + ":"
                                + String.format("%02d", alertWearMin));
                    }
                });

                break;
            case R.id.alert_ovulate:

                new AlertDialog.Builder(this)
                        .setTitle(R.string.choose_time_ahead)
                        .setSingleChoiceItems(BEFORE_OVULATE_ITEMS, alertOvulateAhead - 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // Choosing the current item only closes the dialog and leaves the
                                // switch and stored value as they are.
                                if (item + 1 == alertOvulateAhead) {
                                    dialog.dismiss();
                                } else {
                                    // Turning the switch off first cancels the reminder, then the
                                    // new count is stored; for example item 2 stores 3 days and
                                    // shows BEFORE_OVULATE_ITEMS[2].
                                    switchButtonAlertOvulate.setChecked(false);
                                    editor.putInt(KEY_ALERT_OVULATE, item + 1);
                                    alertOvulateAhead = item + 1;
                                    editor.commit();
                                    daysBeforeOvulateText.setText(BEFORE_OVULATE_ITEMS[item]);
                                    dialog.dismiss();
                                }
                            }
                        }).show();

                break;
            case R.id.alert_menstrual:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.choose_time_ahead)
                        .setSingleChoiceItems(BEFORE_MENSTRUAL_ITEMS, alertMenstrualAhead - 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unlike the ovulation dialog there is no same-choice check, so
                                // choosing the current item still switches the reminder off and
                                // rewrites the same count.
                                switchButtonAlertMenstrual.setChecked(false);
                                editor.putInt(KEY_ALERT_MENSTRUAL, which + 1);
                                alertMenstrualAhead = which + 1;
                                editor.commit();
                                daysBeforeMenstrualText.setText(BEFORE_MENSTRUAL_ITEMS[which]);
                                dialog.dismiss();
                            }
                        }).show();

                break;

        }
    }
}
