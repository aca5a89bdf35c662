/*
 * Robolectric tests open the settings, update, guide, about and record screens and check what they
 * show or start. viewsOf walks a view tree depth first and collects every view of a type.
 * shownMonth uses it to pick the calendar page whose left edge equals the pager's scroll offset,
 * which is the month on screen. The record tests read each day cell's background resource id and
 * compare it with the marks MenstrualCycleCalculator gives for the saved or expected cycle.
 */
package cn.com.brinetec.basictemperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.activity.AboutUsActivity;
import cn.com.brinetec.basictemperature.activity.ChangePasswordActivity;
import cn.com.brinetec.basictemperature.activity.FeedbackActivity;
import cn.com.brinetec.basictemperature.activity.OperatingGuideActivity;
import cn.com.brinetec.basictemperature.activity.RecordActivity;
import cn.com.brinetec.basictemperature.activity.SettingActivity;
import cn.com.brinetec.basictemperature.activity.UpdateActivity;
import cn.com.brinetec.basictemperature.util.MenstrualCycleCalculator;
import cn.com.brinetec.basictemperature.view.CalendarCard;
import cn.com.brinetec.basictemperature.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * J12, J14 to J17: record calendar, settings and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Gives string, colour and preference access.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends View> List<T> viewsOf(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is included when it matches.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(viewsOf(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void settingsOpenEachScreen() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        int[] rows = {R.id.change_password_activity, R.id.update, R.id.operating_guide, R.id.about_us, R.id.feed_back};
        Class<?>[] screens = {ChangePasswordActivity.class, UpdateActivity.class, OperatingGuideActivity.class,
                AboutUsActivity.class, FeedbackActivity.class};
        for (int i = 0; i < rows.length; i++) {
            setting.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // start from that row's click.
            assertEquals(screens[i].getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        }
        setting.findViewById(R.id.common_question).performClick();
        // This row starts nothing and only shows a toast.
        assertNull(shadowOf(setting).getNextStartedActivity());
        assertEquals(app.getString(R.string.not_develop), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateButtonsSayNotYetOpen() {
        Activity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        List<Button> buttons = viewsOf(update.getWindow().getDecorView(), Button.class);
        assertEquals(2, buttons.size());
        for (Button button : buttons) {
            // Cleared before each click, so the latest toast comes from this button.
            ShadowToast.reset();
            button.performClick();
            assertEquals("该功能暂未开放，敬请期待", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void guideListsItsSevenSteps() {
        Activity guide = Robolectric.buildActivity(OperatingGuideActivity.class).setup().get();
        ListView list = guide.findViewById(R.id.guide_list);
        ListAdapter steps = list.getAdapter();
        assertEquals(7, steps.getCount());
        for (int i = 0; i < 7; i++) {
            View step = steps.getView(i, null, list);
            assertEquals(steps.getItem(i), ((TextView) step.findViewById(R.id.text)).getText().toString());
            Drawable picture = ((ImageView) step.findViewById(R.id.pic)).getDrawable();
            // Only the first six steps have a picture.
            assertEquals(i < 6, picture != null);
        }
        assertEquals(app.getString(R.string.guide_text_1), steps.getItem(0));
        assertEquals(app.getString(R.string.guide_text_7), steps.getItem(6));
    }

    @Test
    public void aboutUsShowsTheAppAndItsVersion() {
        Activity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals(app.getString(R.string.about_us), ((TextView) about.findViewById(R.id.title_text)).getText().toString());
        List<String> texts = new ArrayList<>();
        for (TextView view : viewsOf(about.getWindow().getDecorView(), TextView.class)) {
            texts.add(view.getText().toString());
        }
        // Both the app name and the version must appear somewhere on the screen.
        assertEquals(true, texts.contains(app.getString(R.string.app_name)) && texts.contains(app.getString(R.string.version)));
    }

    private static CalendarCard shownMonth(ViewPager pager) {
        CalendarCard month = null;
        for (CalendarCard card : viewsOf(pager, CalendarCard.class)) {
            // Only the page scrolled into view has its left edge at the scroll offset. If none
            // matches the result is null and the caller fails; if several match, the last one
            // wins.
            if (card.getLeft() == pager.getScrollX()) {
                month = card;
            }
        }
        return month;
    }

    @Test
    public void recordMarksTheCycleOfTheSavedProfile() {
        // period on the 1st for 4 days, every 26 days: ovulation on the 13th, the next period on the 27th
        Calendar now = Calendar.getInstance();
        // The last period is set to day 01 of this month.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(BBTKeys.KEY_PERIOD_LAST_DATE, new SimpleDateFormat("yyyy.MM.01", Locale.CHINA).format(now.getTime()))
                .putInt(BBTKeys.KEY_MENSTRUAL_LENGTH, 4).putInt(BBTKeys.KEY_PERIOD_LENGTH, 26).commit();
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        // Runs the posted work so the pager has laid out its pages.
        shadowOf(Looper.getMainLooper()).idle();
        CalendarCard month = shownMonth(record.findViewById(R.id.vp_calendar));
        // Cells before the 1st hold other days, so the index of 1 is where this month starts.
        int first = month.getDayList().indexOf(1);
        StringBuilder marks = new StringBuilder();
        for (int day = 1; day <= now.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            int background = shadowOf(month.getChildAt(first + day - 1).getBackground()).getCreatedFromResId();
            // Orange backgrounds mark menstrual days and red ones ovulation, each with a pink
            // variant for today.
            marks.append(background == R.drawable.calendar_orange_bg || background == R.drawable.calendar_pink_orange_bg ? 'M'
                    : background == R.drawable.calendar_red_bg || background == R.drawable.calendar_pink_red_bg ? 'O' : '-');
        }
        // Trace: days 1-4 menstrual, ovulation on 27 - 14 = 13, next period from 27. The pattern
        // is cut to this month's length, so in February it stops at the 28th.
        assertEquals("MMMM--------O-------------MMMM-".substring(0, marks.length()), marks.toString());
    }

    @Test
    public void recordPagerFitsAllRowsOfASixRowMonth() {
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        ViewPager pager = record.findViewById(R.id.vp_calendar);
        // January 2027 starts on a Friday: its 31st is in a sixth row
        pager.setCurrentItem((2027 - 2016) * 12, false);
        shadowOf(Looper.getMainLooper()).idle();
        CalendarCard january = shownMonth(pager);
        // Six rows of seven cells.
        assertEquals(6 * 7, january.getChildCount());
        // the pager is as tall as the month's six rows need
        january.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Unspecified specs let the card report the height it wants.
        assertTrue(january.getMeasuredHeight() <= pager.getHeight());
    }

    @Test
    public void calendarCardRefillsAndTakesANewMonth() {
        // January 2026 ends on a Saturday: filling it again keeps its days in colour
        CalendarCard card = new CalendarCard(app, new GregorianCalendar(2026, Calendar.JANUARY, 1), 90);
        // fill runs again on a card that was already filled.
        card.fill();
        TextView first = (TextView) card.getChildAt(card.getDayList().indexOf(1));
        assertNotEquals(app.getColor(R.color.mid_gray), first.getCurrentTextColor());
        // February 2026 fills exactly four rows
        card.init(new GregorianCalendar(2026, Calendar.FEBRUARY, 1), 90);
        // 1 February 2026 is a Sunday and the month has 28 days, so init rebuilds the card with
        // exactly 28 cells.
        assertEquals(4 * 7, card.getChildCount());
    }

    @Test
    public void recordOpensOnThisMonthWithItsLegendAndMarkedDays() {
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar now = Calendar.getInstance();
        ViewPager pager = record.findViewById(R.id.vp_calendar);
        // Counting months from January 2016 as above puts the pager on this month.
        assertEquals((now.get(Calendar.YEAR) - 2016) * 12 + now.get(Calendar.MONTH), pager.getCurrentItem());
        assertEquals(app.getString(R.string.menstrual), ((TextView) record.findViewById(R.id.menstrual)).getText().toString());
        // The legend draws the orange cell on the left of its text.
        assertEquals(R.drawable.calendar_orange_cell,
                shadowOf(((TextView) record.findViewById(R.id.menstrual)).getCompoundDrawables()[0]).getCreatedFromResId());

        CalendarCard month = shownMonth(pager);
        // the card marks the days from a period that began a month ago, 7 days long, every 30 days
        Calendar lastPeriod = Calendar.getInstance();
        lastPeriod.add(Calendar.MONTH, -1);
        // The expected marks come from the calculator itself, so the card must agree with it. The
        // month argument here is 1-based.
        Map<Integer, Integer> days = MenstrualCycleCalculator.apply(lastPeriod.getTime(), 7, 30,
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        int first = month.getDayList().indexOf(1);
        for (int day = 1; day <= now.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            TextView cell = (TextView) month.getChildAt(first + day - 1);
            assertEquals(String.valueOf(day), cell.getText().toString());
            // Today's cell uses the pink variant of each background.
            boolean today = day == now.get(Calendar.DAY_OF_MONTH);
            int expected;
            if (days.get(day) == MenstrualCycleCalculator.OVULATION_DATE) {
                expected = today ? R.drawable.calendar_pink_red_bg : R.drawable.calendar_red_bg;
            } else if (days.get(day) == MenstrualCycleCalculator.MENSTRUAL_PERIOD) {
                expected = today ? R.drawable.calendar_pink_orange_bg : R.drawable.calendar_orange_bg;
            } else {
                expected = today ? R.drawable.calendar_pink_white_bg : R.drawable.calendar_white_bg;
            }
            // The message names the day that failed.
            assertEquals("day " + day, expected, shadowOf(cell.getBackground()).getCreatedFromResId());
        }
    }
}
