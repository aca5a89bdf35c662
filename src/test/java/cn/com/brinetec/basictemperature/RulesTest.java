/*
 * Robolectric tests call the app's helpers and custom views directly: the cycle calculator,
 * CommonUtil, Base64Util, the activity stack, the toggle button, the graph and the turntable.
 * Calculator maps are checked as arrays through states. In the worked cycles below, 3 marks
 * menstrual days, 2 safe days, 0 fertile days and 1 ovulation. drawn measures, lays out and draws
 * a view into a bitmap. Native graphics mode makes getPixel return real colours for the graph
 * check.
 */
package cn.com.brinetec.basictemperature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.model.UserInfo;
import cn.com.brinetec.basictemperature.util.ActivityManager;
import cn.com.brinetec.basictemperature.util.Base64Util;
import cn.com.brinetec.basictemperature.util.CommonUtil;
import cn.com.brinetec.basictemperature.util.MenstrualCycleCalculator;
import cn.com.brinetec.basictemperature.view.GraphView;
import cn.com.brinetec.basictemperature.view.MyToggleButton;
import cn.com.brinetec.basictemperature.view.TurntableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * J18: the rules under the screens, through their public calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    /**
     * Gives preferences, the files directory and resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Flattens days from..to into an array for assertArrayEquals. A day missing from the map fails
     * with a NullPointerException when the value is unboxed.
     */
    private static int[] states(Map<Integer, Integer> days, int from, int to) {
        int[] states = new int[to - from + 1];
        for (int day = from; day <= to; day++) {
            states[day - from] = days.get(day);
        }
        return states;
    }

    @Test
    public void menstrualCycleMarksEachDayOfTheMonth() {
        // a 5-day period from 1 March 2024, every 28 days: ovulation 14 days before the next one
        java.util.Date lastPeriod = new GregorianCalendar(2024, Calendar.MARCH, 1).getTime();
        // Trace: days 1-5 period, 6-9 safe (28 - 9 - 5 - 10 = 4), 10-14 fertile, 15 ovulation (29
        // - 14), 16-19 fertile, 20-28 safe.
        Map<Integer, Integer> march = MenstrualCycleCalculator.apply(lastPeriod, 5, 28, 2024, 3);
        // There is one entry per day of the requested month.
        assertEquals(31, march.size());
        assertArrayEquals(new int[]{3, 3, 3, 3, 3, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2}, states(march, 1, 20));
        // 9 safe days after the fertile ones, then the next period on the 29th
        assertArrayEquals(new int[]{2, 2, 3, 3, 3}, states(march, 27, 31));

        // a month before the last period is reckoned backwards: the period began on 2 February
        Map<Integer, Integer> february = MenstrualCycleCalculator.apply(lastPeriod, 5, 28, 2024, 2);
        // 2024 is a leap year, so February has 29 days. Ovulation falls 14 days before 1 March, on
        // the 16th.
        assertEquals(29, february.size());
        assertArrayEquals(new int[]{2, 3, 3, 3, 3, 3, 2}, states(february, 1, 7));
        assertEquals(MenstrualCycleCalculator.OVULATION_DATE, (int) february.get(16));
    }

    @Test
    public void menstrualCycleWalksWholeCyclesForward() throws Exception {
        // a 4-day period from 20 November 2026, every 26 days: ovulation on the 6th
        java.util.Date lastPeriod = new GregorianCalendar(2026, Calendar.NOVEMBER, 20).getTime();
        // Trace: ovulation on the 6th is 14 days before 20 November. Fertile days are 1-5 and
        // 7-10, safe 11-19, period 20-23, then 26 - 9 - 4 - 10 = 3 safe days. Fertile days start
        // on the 27th, ahead of the 2 December ovulation.
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 0, 0, 0, 0},
                states(MenstrualCycleCalculator.apply(lastPeriod, 4, 26, 2026, 11), 1, 30));

        // a 3-day period from 21 February 2024, every 24 days: two ovulations in March, each followed by fertile days
        lastPeriod = new GregorianCalendar(2024, Calendar.FEBRUARY, 21).getTime();
        // Periods begin on 16 March and 9 April, so ovulation falls on 2 and 26 March.
        Map<Integer, Integer> march = MenstrualCycleCalculator.apply(lastPeriod, 3, 24, 2024, 3);
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 2}, states(march, 2, 7));
        assertArrayEquals(new int[]{0, 1, 0, 0, 0, 0, 2}, states(march, 25, 31));

        // a 28-day cycle with ovulation on 30 March: the month starts from the one on the 2nd
        lastPeriod = new GregorianCalendar(2024, Calendar.MARCH, 16).getTime();
        // Ovulation falls 14 days before 16 March and 13 April: the 2nd and the 30th.
        march = MenstrualCycleCalculator.apply(lastPeriod, 5, 28, 2024, 3);
        assertEquals(MenstrualCycleCalculator.OVULATION_DATE, (int) march.get(2));
        assertArrayEquals(new int[]{0, 0, 1, 0}, states(march, 28, 31));

        // a 30-day cycle ovulating on 31 January and 2 March: February is reckoned back from March,
        // in a thread of its own so that a walk that never ends fails the test
        java.util.Date january = new GregorianCalendar(2025, Calendar.JANUARY, 15).getTime();
        // Cycles start 15 January, 14 February and 16 March. The short safe run is 30 - 9 - 5 - 10
        // = 6 days.
        FutureTask<Map<Integer, Integer>> february = new FutureTask<>(() -> MenstrualCycleCalculator.apply(january, 5, 30, 2025, 2));
        Thread walk = new Thread(february);
        // As a daemon, the thread cannot keep the JVM running if the walk never returns.
        walk.setDaemon(true);
        walk.start();
        // get with a ten-second limit throws TimeoutException, which fails the test instead of
        // hanging it.
        assertArrayEquals(new int[]{0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0},
                states(february.get(10, TimeUnit.SECONDS), 1, 28));
    }

    @Test
    public void commonUtilEmptyCheckAndDays() {
        assertTrue(CommonUtil.isEmpty(null));
        assertTrue(CommonUtil.isEmpty(""));
        // A space or a newline inside the string makes it count as empty here.
        assertTrue(CommonUtil.isEmpty("a b"));
        assertTrue(CommonUtil.isEmpty("ab\n"));
        assertFalse(CommonUtil.isEmpty("小美"));
        assertTrue(CommonUtil.notEmpty("ab"));

        // 2024 is a leap year: 28 February to 1 March is 2 days.
        assertEquals(2, CommonUtil.calculateDaysBetween("2024.02.28", "2024.03.01"));
        // The count is signed, so an earlier second date gives a negative number.
        assertEquals(-365, CommonUtil.calculateDaysBetween("2024.01.01", "2023.01.01"));
        // A dashed date is not in the dotted form and yields 0 instead of an exception.
        assertEquals(0, CommonUtil.calculateDaysBetween("2024-01-01", "2024.01.05"));
    }

    @Test
    public void commonUtilBeanToAndFromPreferences() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("bean", Context.MODE_PRIVATE);
        // With nothing stored, the call returns null rather than an empty bean.
        assertNull(CommonUtil.createBeanFromSharedPreferences(UserInfo.class, prefs, 0));

        UserInfo saved = new UserInfo();
        saved.setNickName("小美");
        saved.setMenstrualLength(5);
        saved.setHeight(163f);
        // The last argument is the exact modifier set a field must have to be saved or read.
        CommonUtil.saveBeanIntoSharedPreferences(saved, prefs, 0);
        // only fields whose modifiers are exactly the ones asked for: not the static ones
        assertFalse(prefs.contains("DEFAULT_NAME"));

        UserInfo read = CommonUtil.createBeanFromSharedPreferences(UserInfo.class, prefs, 0);
        assertEquals("小美", read.getNickName());
        assertEquals(5, read.getMenstrualLength());
        assertEquals(163f, read.getHeight(), 0f);
        // Asking for PRIVATE fields reads none of the saved values, so the nickname keeps the
        // bean's default.
        assertEquals("", CommonUtil.createBeanFromSharedPreferences(UserInfo.class, prefs, Modifier.PRIVATE).getNickName());
    }

    @Test
    public void commonUtilNetworkAndPixels() {
        // A null context reports no connection instead of throwing.
        assertFalse(CommonUtil.isNetworkConnected(null));
        assertTrue(CommonUtil.isNetworkConnected(app));
        // dip2px rounds dp times display density.
        assertEquals(Math.round(10 * app.getResources().getDisplayMetrics().density), CommonUtil.dip2px(app, 10));
    }

    @Test
    public void base64RoundTripOfAnImage() {
        Bitmap image = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        File file = new File(app.getFilesDir(), "photo.png");
        // The bitmap is encoded to text, and the decoded bytes are written to a file.
        // BitmapFactory must read that file back as the same 8x6 red image.
        Base64Util.base64Decode(Base64Util.base64Encode(image), file.getPath());
        Bitmap back = BitmapFactory.decodeFile(file.getPath());
        assertEquals(8, back.getWidth());
        assertEquals(Color.RED, back.getPixel(3, 3));
        // Encoding the file must give the same string as encoding the bitmap.
        assertEquals(Base64Util.base64Encode(image), Base64Util.base64Encode(file));
    }

    @Test
    public void activityManagerFinishesEveryRegisteredScreenOnce() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // The second screen is already finishing before it is registered.
        second.finish();
        ActivityManager.getInstance().addActivity(first);
        ActivityManager.getInstance().addActivity(second);
        // One call finishes every registered activity and empties the stack.
        ActivityManager.getInstance().finish();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        // the stack is empty now: a later screen is not finished by an earlier call
        Activity third = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager.getInstance().finish();
        assertFalse(third.isFinishing());
    }

    @Test
    public void toggleButtonFromXmlAttributes() {
        // Colours and flags given as strings are parsed the way XML attributes would be.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.text1, "温度")
                .addAttribute(R.attr.text2, "参考")
                .addAttribute(R.attr.text1Color, "#111111")
                .addAttribute(R.attr.text2SelectedColor, "#222222")
                .addAttribute(R.attr.selectLeft, "false")
                .addAttribute(R.attr.toggle, "false")
                .build();
        MyToggleButton toggle = new MyToggleButton(app, attrs);
        TextView left = (TextView) toggle.getChildAt(0);
        TextView right = (TextView) toggle.getChildAt(1);
        assertEquals("温度", left.getText().toString());
        assertEquals("参考", right.getText().toString());
        assertFalse(toggle.isSelected());
        // The parsed colours carry full alpha.
        assertEquals(0xFF111111, left.getCurrentTextColor());
        assertEquals(0xFF222222, right.getCurrentTextColor());

        // Clicking the left text selects the control and adds selectLeft to its drawable state,
        // where a selector can match it.
        left.performClick();
        assertTrue(toggle.isSelected());
        boolean leftState = false;
        for (int state : toggle.getDrawableState()) {
            leftState |= state == R.attr.selectLeft;
        }
        assertTrue(leftState);

        // in toggle mode a click anywhere flips the selection
        toggle = new MyToggleButton(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.selectLeft, "false").addAttribute(R.attr.toggle, "true").build());
        // With toggle true, a click on the control itself flips its selection.
        toggle.performClick();
        assertTrue(toggle.isSelected());
    }

    private static Bitmap drawn(View view, int width, int height) {
        // Exact specs force the requested size, so pixel positions can be computed from it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void graphPlotsAddedTemperaturesOnItsAxis() {
        GraphView graph = new GraphView(app);
        graph.addYData(36.5f);
        graph.addYData(37.0f);
        Bitmap drawn = drawn(graph, 400, 300);
        // the first reading: one column in, and one row (0.5 degrees) below the 37.5 line
        int marginLeft = CommonUtil.dip2px(app, 45), marginTop = CommonUtil.dip2px(app, 30);
        float column = (400 - marginLeft - CommonUtil.dip2px(app, 20)) / 5f;
        float row = (300 - marginTop - CommonUtil.dip2px(app, 40)) / 4f;
        int x = Math.round(marginLeft + column);
        // 36.5 is two rows below the top, one column in.
        assertEquals(app.getColor(R.color.ugly_orange), drawn.getPixel(x, Math.round(marginTop + 2 * row)));
        // The second check is a row higher and a seventh of a column further right, where the 37.0
        // reading is expected.
        assertEquals(app.getColor(R.color.ugly_orange), drawn.getPixel(Math.round(x + column / 7), Math.round(marginTop + row)));
    }

    @Test
    public void turntableShowsThePhaseOfTheSavedCycle() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Period of 5 and 4 short safe days: days 1-5 menstrual, 6-9 safe, fertile days from 10.
        prefs.edit().putInt(BBTKeys.KEY_MENSTRUAL_PERIOD, 5).putInt(BBTKeys.KEY_SHORT_SAFE_PERIOD, 4).commit();
        TurntableView wheel = new TurntableView(app);
        drawn(wheel, 400, 400);
        // With no "pp" stored, 5 days to the safe days matches day 1.
        assertTrue(TextCanvas.textsOf(wheel).contains("距离安全期还有5天"));

        // day 5, the last menstrual day, still belongs to the period
        prefs.edit().putInt("pp", 5).commit();
        // resetPeriod makes the wheel take up the new stored value.
        wheel.resetPeriod();
        assertTrue(TextCanvas.textsOf(wheel).containsAll(java.util.Arrays.asList("距离安全期还有1天", "月经期")));

        // day 7: past the 5 menstrual days, in the 4 safe days before the fertile window
        prefs.edit().putInt("pp", 7).commit();
        wheel.resetPeriod();
        wheel.setCurrentTemperature("36.80");
        // Day 7 is a safe day, and the fertile days begin on day 10, 3 days later. The temperature
        // text is shown as given.
        assertTrue(TextCanvas.textsOf(wheel).containsAll(java.util.Arrays.asList("距离排卵期还有3天", "安全期", "36.80")));
    }
}
