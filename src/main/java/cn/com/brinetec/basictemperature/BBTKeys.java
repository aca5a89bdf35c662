/*
 * Preference key names for profile, cycle and reminder settings, kept as constants so every class
 * implementing this interface, such as AlertActivity, can read and write the same stored values by
 * unqualified name.
 */
package cn.com.brinetec.basictemperature;

public interface BBTKeys {
    String KEY_MENSTRUAL_PERIOD = "menstrual_period";
    String KEY_OVULATE_PERIOD = "ovulate_period";
    String KEY_LONG_SAFE_PERIOD = "long_safe_period";
    String KEY_SHORT_SAFE_PERIOD = "short_safe_period";
    String KEY_USER_NAME = "user_name";
    String KEY_USER_BIRTH = "user_birth";
    String KEY_PERIOD_LAST_DATE = "user_period_last_date";
    String KEY_PERIOD_LENGTH = "user_period_duration";
    String KEY_MENSTRUAL_LENGTH = "user_menstrual_duration";
    String KEY_USER_HEIGHT = "user_height";
    String KEY_USER_WEIGHT = "user_weight";
    String KEY_ALERT_WEAR = "alertWearEveryDay";
    String KEY_ALERT_OVULATE = "alertOvulate";
    String KEY_ALERT_MENSTRUAL = "alertMenstrual";

    /**
     * Each *_ENABLE key holds a switch's boolean state, kept apart from the value keys above:
     * KEY_ALERT_WEAR stores an "HH:mm" string and the other two store lead-day ints.
     */
    String KEY_ALERT_WEAR_ENABLE = "alertWearEnable";
    String KEY_ALERT_OVULATE_ENABLE = "alertOvulateEnable";
    String KEY_ALERT_MENSTRUAL_ENABLE = "alertMenstrualEnable";

}
