/*
 * Robolectric tests drive the main screen and the profile pop window against a test server that is
 * started before each test, with app state reset. Most tests go through signedInMain. It signs in,
 * can upload a profile JSON built by profile, and then builds MainActivity so the screen loads
 * that profile. Pop windows are found through the shadow window manager, newest last. The main
 * looper is advanced by hand with idle, so animations, wheel settling and posted work finish
 * before the assertions run. Picker fields are filled by opening each picker and tapping outside
 * it; the tests rely on this to record the picker's first choice.
 */
package cn.com.brinetec.basictemperature;

import static cn.com.brinetec.basictemperature.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.activity.MainActivity;
import cn.com.brinetec.basictemperature.activity.RecordActivity;
import cn.com.brinetec.basictemperature.network.ServerHelper;
import cn.com.brinetec.basictemperature.network.util.TestJSONUtil;
import cn.com.brinetec.basictemperature.util.CommonUtil;
import cn.com.brinetec.basictemperature.view.EditBirthPopWindow;
import cn.com.brinetec.basictemperature.view.GraphView;
import cn.com.brinetec.basictemperature.view.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * J9 and J10: the main screen with the downloaded profile, its side panel and graphs, and the
 * profile window with its pickers, photo and upload.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The Robolectric application, used for preferences and string resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by signedInMain and replaced in wheelShowsTodaysDayOfTheSavedCycle. The window and view
     * helpers read from it, so they only work after it has been built.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The server must be running before signedInMain signs in or uploads.
        TestSupport.startServer();
        TestSupport.resetAppState();
    }

    private void signedInMain(String profile) throws Exception {
        TestSupport.signedInAccount("secret1");
        if (profile != null) {
            // The upload finishes before the activity is built, so the screen's first download
            // finds the profile. A non-zero result fails the test here instead of later as a
            // missing name. Passing null skips the upload.
            assertEquals(0, new ServerHelper().uploadUserInfo(profile));
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(int millis) {
        // Runs the main-looper tasks that fall due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<View> windows() {
        // Every view added to the window manager, in the order they were added, so pop windows
        // come after the activity's own window.
        return ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
    }

    private View topWindow() {
        // The most recently opened pop window.
        return windows().get(windows().size() - 1);
    }

    /** A tap on the empty area around a pop window's content. */
    private void tapOutside() {
        ((ViewGroup) topWindow()).getChildAt(0).performClick();
        // Child 0 of the pop window's root is the area whose click closes it. The short idle lets
        // the close, and any toast it posts, run.
        idle(10);
    }

    /** The user drags the wheel to the item and lets go; the wheel settles there. */
    private static void scroll(WheelView wheel, int index) {
        idle(10);
        // Items are 40dp apart, so index n is n item heights down. Scrolling alone does not select
        // anything; the ACTION_UP that follows makes the wheel settle on the nearest item.
        wheel.scrollTo(0, index * CommonUtil.dip2px(wheel.getContext(), 40));
        long now = SystemClock.uptimeMillis();
        wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // Half a second covers the settle before the next wheel is touched.
        idle(500);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Builds the JSON stored on the server. duration is an Object so a test can pass it either as
     * a string or as a number.
     */
    private static String profile(String lastDate, Object duration, int period) {
        Map<String, Object> profile = new HashMap<>();
        profile.put("nickName", "小美");
        profile.put("birth", "1990-01-15");
        profile.put("weight", 52.5f);
        profile.put("height", 163);
        profile.put("lastDate", lastDate);
        profile.put("duration", duration);
        profile.put("period", period);
        return TestJSONUtil.mapToString(profile);
    }

    @Test
    public void mainScreenShowsTheDownloadedProfile() throws Exception {
        // Cycle of 30 days, with the duration "5" passed as a string.
        signedInMain(profile("2026-11-30", "5", 30));
        waitFor(() -> "小美".equals(text(main.getWindow().getDecorView(), R.id.user_name)));
        // Age is this year minus the birth year only, so the expected text does not depend on the
        // day the test runs.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1990) + "岁", text(main.getWindow().getDecorView(), R.id.user_age));
        assertEquals("30天周期", text(main.getWindow().getDecorView(), R.id.menstrual_length));
        // no photo came down, so the default one stays
        assertEquals(R.mipmap.test_photo, shadowOf(((android.widget.ImageView) main.findViewById(R.id.title_circle_image))
                .getDrawable()).getCreatedFromResId());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The server's dashed birth date is saved in dotted form.
        assertEquals("1990.01.15", prefs.getString(BBTKeys.KEY_USER_BIRTH, null));
        // The cycle less 9 safe days after the fertile window, 5 menstrual days and a 10-day
        // fertile window: 30 - 9 - 5 - 10 = 6.
        assertEquals(30 - 9 - 5 - 10, prefs.getInt(BBTKeys.KEY_SHORT_SAFE_PERIOD, -1));
    }

    @Test
    public void wheelShowsTodaysDayOfTheSavedCycle() throws Exception {
        // last period 15 days ago, cycle 29, period 6: day 16, in the fertile days, 5 before the safe ones
        Calendar lastPeriod = Calendar.getInstance();
        lastPeriod.add(Calendar.DATE, -15);
        // Trace: 29 - 9 - 6 - 10 = 4 safe days (7 to 10), fertile days 11 to 20, safe again from
        // 21. Today is day 16, and 21 - 16 = 5.
        signedInMain(profile(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(lastPeriod.getTime()), 6, 29));
        waitFor(() -> TextCanvas.textsOf(main.findViewById(R.id.turn_table)).contains("距离安全期还有5天"));

        // each start counts the day anew, in local mode too, with no server
        TestSupport.stopServer();
        // Here "pp" is set to 1. Day 1 would give 6 days, because safe days start on day 7. The
        // expected 5 shows the new screen recounted the day from the saved date.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pp", 1).commit();
        // The extra reopens the screen for the same account while the server is stopped, so only
        // saved preferences can supply the cycle.
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("SameAccount", true)).setup().get();
        assertTrue(TextCanvas.textsOf(main.findViewById(R.id.turn_table)).contains("距离安全期还有5天"));
    }

    @Test
    public void sidePanelSlidesInFromThePhotoAndATapHidesIt() throws Exception {
        signedInMain(null);
        View panel = main.findViewById(R.id.user_info_layout);
        main.findViewById(R.id.title_circle_image).performClick();
        // 400ms lets the slide-in finish at translation 0.
        idle(400);
        assertEquals(0f, panel.getTranslationX(), 0.5f);

        long now = SystemClock.uptimeMillis();
        int x = CommonUtil.dip2px(main, 280);
        // The down/up pair at 280dp is dispatched through the activity, so the activity's own
        // touch handling decides to hide the panel.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 300, 0));
        idle(400);
        // Hidden means the panel is shifted left by 250dp.
        assertEquals(-CommonUtil.dip2px(main, 250), panel.getTranslationX(), 0.5f);
    }

    @Test
    public void graphTabsSwitchBetweenTemperatureAndSixReferenceCurves() throws Exception {
        signedInMain(null);
        ViewGroup area = main.findViewById(R.id.graph_area);
        main.findViewById(R.id.switch_right).performClick();
        ViewPager pager = area.getChildAt(0).findViewById(R.id.graph_view_pager);
        // Lets the pager create its pages before its children are read.
        idle(10);
        assertEquals(6, pager.getAdapter().getCount());
        assertTrue(pager.getChildAt(0) instanceof GraphView);

        main.findViewById(R.id.switch_left).performClick();
        // The left tab puts back a single GraphView in place of the pager.
        assertEquals(1, area.getChildCount());
        assertTrue(area.getChildAt(0) instanceof GraphView);

        main.findViewById(R.id.title_right_text).performClick();
        // getNextStartedActivity takes the intent started by the title's right text.
        assertEquals(RecordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void birthPickerFollowsLeapYears() throws Exception {
        signedInMain(null);
        // The main screen's photo opens the profile window, and its birth field opens the picker
        // above it, so each topWindow call returns the newer window.
        main.findViewById(R.id.user_photo).performClick();
        View profile = topWindow();
        profile.findViewById(R.id.birth).performClick();
        View picker = topWindow();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Index thisYear - 2000 landing on 2000 means the year list counts down from this year.
        // Month index 1 is February, and day index 28 is the 29th, which exists in the leap year.
        scroll(picker.findViewById(R.id.set_year), thisYear - 2000);
        scroll(picker.findViewById(R.id.set_month), 1);
        scroll(picker.findViewById(R.id.set_day), 28);
        assertEquals("2000.02.29", text(profile, R.id.birth));
        // In 2001 February has 28 days, so the chosen 29th is pulled back to the 28th.
        scroll(picker.findViewById(R.id.set_year), thisYear - 2001);
        assertEquals("2001.02.28", text(profile, R.id.birth));

        // a new picker with no date starts on January with all 31 days
        EditBirthPopWindow next = new EditBirthPopWindow(main);
        // null gives the default January, so index 30 (the 31st) must be selectable.
        next.setSelected(null);
        WheelView days = next.findViewById(R.id.set_day);
        days.setSelection(30);
        assertEquals(30, days.getSelectedIndex());
    }

    @Test
    public void closingWithAFieldMissingGivesItsMessage() throws Exception {
        signedInMain(null);
        // Every field is filled except birth.
        filledProfileWindow(R.id.edit_user_info_button, R.id.birth);
        tapOutside();
        assertEquals(app.getString(R.string.please_input_all_msg), ShadowToast.getTextOfLatestToast());
        // The profile window is still the top window.
        assertTrue(topWindow().findViewById(R.id.name) != null);
    }

    @Test
    public void photoFromTheAlbumGoesThroughTheCropIntoTheWindow() throws Exception {
        signedInMain(null);
        main.findViewById(R.id.user_photo).performClick();
        View profile = topWindow();
        profile.findViewById(R.id.user_photo).performClick();
        // The photo click asks for an image with ACTION_PICK. receiveResult hands back a content
        // URI as the picked image.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));

        // That result starts a crop of the same URI, and the crop's bitmap is returned in the
        // "data" extra.
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.parse("content://media/1"), crop.getData());
        Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // assertSame requires the very bitmap from the crop result to be shown.
        assertSame(cropped, ((BitmapDrawable) ((android.widget.ImageView) profile.findViewById(R.id.user_photo))
                .getDrawable()).getBitmap());
    }

    /** Opens the profile window with the given button and fills every field but the skipped one through its pickers. */
    private View filledProfileWindow(int opener, int skipped) {
        main.findViewById(opener).performClick();
        View profile = topWindow();
        ((EditText) profile.findViewById(R.id.name)).setText("小美");
        // each picker reports its first choice as it opens
        for (int id : new int[]{R.id.birth, R.id.height, R.id.weight, R.id.period_start, R.id.period_length, R.id.menstrual_length}) {
            // Resource ids are non-zero, so passing 0 as skipped fills every field.
            if (id != skipped) {
                profile.findViewById(id).performClick();
                // Closing the picker is what writes its first choice into the field.
                tapOutside();
            }
        }
        return profile;
    }

    @Test
    public void closingWithEveryFieldSetUploadsSavesAndRefreshesTheMainScreen() throws Exception {
        signedInMain(null);
        // Opened from the photo this time rather than from the edit button.
        View profile = filledProfileWindow(R.id.user_photo, 0);
        // 165cm and 28天 are the pickers' first choices.
        assertEquals("165cm", text(profile, R.id.height));
        assertEquals("28天", text(profile, R.id.period_length));
        tapOutside();
        // The upload and refresh run asynchronously, so the test waits for the new name.
        waitFor(() -> "小美".equals(text(main.getWindow().getDecorView(), R.id.user_name)));
        assertEquals("28天周期", text(main.getWindow().getDecorView(), R.id.menstrual_length));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("小美", prefs.getString(BBTKeys.KEY_USER_NAME, null));
        assertEquals(165f, prefs.getFloat(BBTKeys.KEY_USER_HEIGHT, 0), 0.01f);
        // The saved menstrual length of 7 also comes from a picker's first choice.
        assertEquals(7, prefs.getInt(BBTKeys.KEY_MENSTRUAL_LENGTH, 0));

        // Reads back the server's copy, which shows the close uploaded the profile.
        Map<String, Object> stored = TestJSONUtil.stringToMap(
                new ServerHelper().downloadUserInfo().get("profile").toString());
        assertEquals("小美", stored.get("nickName"));
        assertEquals(28, stored.get("period"));
    }

    @Test
    public void uploadWithAnInvalidTokenShowsItsMessageAndKeepsTheWindow() throws Exception {
        signedInMain(null);
        // The server refuses an upload that uses this token.
        ServerHelper.setLastLoginToken("expired");
        View profile = filledProfileWindow(R.id.user_photo, 0);
        tapOutside();
        waitFor(() -> app.getString(R.string.token_invalid).equals(ShadowToast.getTextOfLatestToast()));
        // The same window is still on top, so a failed upload leaves it open.
        assertSame(profile, topWindow().findViewById(R.id.name).getRootView());
    }
}
