/*
 * Static helpers for dp and sp conversion, screen and status-bar sizes, a blank-string check, a
 * network check and opening a provision web dialog. It also copies bean fields to and from
 * SharedPreferences by reflection: saveBeanIntoSharedPreferences writes a marker flag, and
 * createBeanFromSharedPreferences builds a bean only after that flag exists. saveDayInPeriod
 * relies on calculateDaysBetween, and both parse dates in the "yyyy.MM.dd" pattern.
 */
package cn.com.brinetec.basictemperature.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.com.brinetec.basictemperature.BBTKeys;
import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.view.WebViewDialog;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CommonUtil {

    /**
     * dp转像素
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, so 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28.
        return (int) (dipValue * scale + 0.5f);
    }

    // 判断字符串是否为空或包含空白字符
    public static boolean isEmpty(String string) {
        boolean containsEmpty = false;
        if (string != null && !"".equals(string)) {
            char[] cs = string.toCharArray();
            for (char c : cs) {
                if (c <= ' ') {
                    containsEmpty = true;
                    break;
                }
            }
        } else {
            containsEmpty = true;
        }
        return containsEmpty;
    }

    public static boolean notEmpty(String string) {
        return !isEmpty(string);
    }

    public static void showProvisionDialog(Context context) {
        WebViewDialog provisionDialog = new WebViewDialog(context);
        // The URL comes from the provision_url string resource, and the dialog is shown at once.
        provisionDialog.loadUrl(context.getString(R.string.provision_url))
                .show();
    }

    // 获取屏幕宽度
    public static int getScreenWidth(Context context) {
        Point screenSize = new Point();
        // Uses the default display's size, which on some devices leaves out system decorations
        // such as the navigation bar.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        return screenSize.x;
    }

    // 获取屏幕高度
    public static int getScreenHeight(Context context) {
        Point screenSize = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        return screenSize.y;
    }

    // 获取状态栏高度
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        try {
            // Reads the platform's internal status_bar_height dimension id by reflection. Any
            // failure is printed and leaves the result at 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = (Integer) field.get(o);
            // Converts the resource id into a pixel size for the current display.
            height = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    // 根据SharedPreferences生成对象
    public static<T> T createBeanFromSharedPreferences(Class<T> tClass, SharedPreferences sp, int fieldType) throws IllegalAccessException, InstantiationException {
        // The marker is written only by saveBeanIntoSharedPreferences, so without a prior save
        // this returns null instead of an empty bean.
        Boolean canDo = sp.getBoolean("generateFromCommonUtil",false);
        T t =null;
        if(canDo) {
            t = createBeanFromMap(tClass, sp.getAll(),fieldType);
        }
        return t;
    }

    // 根据Map生成对象
    public static<T> T createBeanFromMap(Class<T> tClass, Map<String,?> map, int fieldType) throws IllegalAccessException, InstantiationException{
        // The class needs an accessible no-argument constructor, otherwise newInstance throws.
        T t = tClass.newInstance();
        Field[] fields = tClass.getDeclaredFields();
        for (Field field : fields) {
            // Modifiers must equal fieldType exactly. With Modifier.PRIVATE (2), "private int a"
            // matches but "private static int a" (10) does not.
            if (field.getModifiers() == fieldType) {
                field.setAccessible(true);
                Object value = map.get(field.getName());
                // Keys that are missing or map to null leave the field at its constructor value. A
                // stored value whose type does not fit the field makes field.set throw
                // IllegalArgumentException.
                if(value != null) {
                    field.set(t,value);
                }
            }
        }
        return t;
    }

    /**
     * 点击事件是否在控件内
     */
    public static boolean isEventOnView(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];

        // The view's bounds come from its position on screen plus its scaled width and height, and
        // points lying exactly on an edge count as inside.
        return !((event.getX() < left) || (event.getX() > (left + view.getWidth() * view.getScaleX()))
                || (event.getY() < top) || event.getY() > (top + view.getHeight() * view.getScaleY()));
    }

    // 将对象保存到SharedPreferences中
    public static<T> void saveBeanIntoSharedPreferences(T t, SharedPreferences sp, int fieldType) throws IllegalAccessException{
        SharedPreferences.Editor editor = sp.edit();
        // Sets the marker that createBeanFromSharedPreferences checks before building a bean.
        editor.putBoolean("generateFromCommonUtil",true);
        Field[] fields = t.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Uses the same exact-modifier match as createBeanFromMap, so a bean saved with a
            // given fieldType reloads with that same value.
            if (field.getModifiers() == fieldType) {
                field.setAccessible(true);
                Object obj = field.get(t);
                // Null fields are skipped, so any value saved earlier under that name stays in
                // place.
                if(obj != null) {
                    // Switches on the lowercase simple name of the boxed runtime value, for
                    // example Integer becomes "integer". Values of other types such as Double or
                    // Short match no case and are not stored.
                    switch (obj.getClass().getSimpleName().toLowerCase()) {
                        case "string":
                            editor.putString(field.getName(),(String)obj);
                            break;
                        case "int":
                        case "integer":
                            editor.putInt(field.getName(),(int)obj);
                            break;
                        case "boolean":
                            editor.putBoolean(field.getName(),(boolean)obj);
                            break;
                        case "float":
                            editor.putFloat(field.getName(),(float)obj);
                            break;
                        case "long":
                            editor.putLong(field.getName(),(long)obj);
                            break;
                    }
                }
            }
        }
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    public static float sp2px(Context context, int spValue) {
        // Returns pixels for spValue sp units: 14 at scaledDensity 3 gives 42.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,spValue, context.getResources().getDisplayMetrics());
    }

    public static boolean isNetworkConnected(Context context) {
        // A null context or no active network both give false.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 保存今天是周期的第几天("pp")，上次经期第一天为1，按周期天数循环；没有周期时不保存
     */
    public static void saveDayInPeriod(SharedPreferences sp) {
        // The stored length acts as the modulus of the day count, and a missing or zero value
        // skips saving entirely.
        int periodDuration = sp.getInt(BBTKeys.KEY_PERIOD_LENGTH, 0);
        if (periodDuration > 0) {
            String today = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).format(new Date());
            // If no last-period date is stored, today is used, so days is 0 and "pp" becomes 1.
            // For example, 30 days at length 28 gives 30 mod 28 + 1 = 3.
            int days = calculateDaysBetween(sp.getString(BBTKeys.KEY_PERIOD_LAST_DATE, today), today);
            // floorMod keeps the result positive even if the stored date lies in the future: -3
            // days at length 28 gives 25 + 1 = 26.
            sp.edit().putInt("pp", Math.floorMod(days, periodDuration) + 1).commit();
        }
    }

    /**
     * 计算两段日期间的时间天数
     */
    public static int calculateDaysBetween(String dateBefore, String dateAfter) {
        // Stays 0 if either string fails to parse.
        int days = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
        try {
            Date date1 = sdf.parse(dateBefore);
            Date date2 = sdf.parse(dateAfter);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MILLISECOND,0);
            calendar.setTime(date1);
            long longDate1 = calendar.getTimeInMillis();
            calendar.setTime(date2);
            long longDate2 = calendar.getTimeInMillis();
            // Integer division truncates toward zero, and the result is negative when dateAfter is
            // earlier than dateBefore.
            days = (int) ((longDate2 - longDate1) / (1000 * 60 * 60 * 24));
        } catch (ParseException e) {
            days = 0;
        }
        return days;
    }
}
