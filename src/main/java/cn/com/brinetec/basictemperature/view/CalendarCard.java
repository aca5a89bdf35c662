/*
 * Builds a one-month calendar grid of day cells, coloured by menstrual-cycle phase. setData()
 * reads the last period start, period length and cycle length from default shared preferences.
 * init() stores the month and cell size, then fill() asks MenstrualCycleCalculator for a
 * day-to-phase map, lays out the padded day list from getDayList() seven per row, and styles each
 * cell. Cells in the shown month get a phase background and text colour, with a today variant when
 * it is the current month; padding days from neighbouring months are grey. Edited in-month days
 * get a TextView that draws editMark in its lower-right corner.
 */
package cn.com.brinetec.basictemperature.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.BBTKeys;
import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.util.MenstrualCycleCalculator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CalendarCard extends GridLayout {

    /**
     * These are indices into bg: each even value is a plain phase background and the odd value one
     * above it is the same phase's today variant.
     */
    private static final int SAFE = 0;  //安全
    private static final int SAFE_AND_TODAY = 1;  //安全和当天
    private static final int MENSTRUAL_PERIOD = 2;  //月经期
    private static final int MENSTRUAL_PERIOD_AND_TODAY = 3;    //月经期和当天
    private static final int OVULATION_DATE = 4;    //排卵周期
    private static final int OVULATION_DATE_AND_TODAY = 5;  //排卵周期和当天

    /**
     * The static block below fills this, indexed by the six constants above.
     */
    private static final int []bg = new int[6];   //安全，今日安全，生理，今日生理，排卵，今日排卵

    static {
        bg[SAFE] = R.drawable.calendar_white_bg;
        bg[SAFE_AND_TODAY] = R.drawable.calendar_pink_white_bg;
        bg[MENSTRUAL_PERIOD] = R.drawable.calendar_orange_bg;
        bg[MENSTRUAL_PERIOD_AND_TODAY] = R.drawable.calendar_pink_orange_bg;
        bg[OVULATION_DATE] = R.drawable.calendar_red_bg;
        bg[OVULATION_DATE_AND_TODAY] = R.drawable.calendar_pink_red_bg;
    }

    private static final String TAG = CalendarCard.class.getSimpleName();

    /**
     * Only the year and month of this calendar are read; getDayList() copies its time before
     * moving through days, so this object is left unchanged here.
     */
    private Calendar calendar;  //年月对象
    /**
     * Every cell gets this pixel value as both its layout width and its layout height.
     */
    private int aveWidth;   //日历单元格的边长像素值
    /**
     * Cache for getDayList(); init() sets it to null so the next call rebuilds it for the new
     * month.
     */
    private ArrayList<Integer> dayList; //当前月显示的日列表

    /**
     * Rebuilt by fill(); keyed by day of month and compared against MenstrualCycleCalculator's
     * phase constants.
     */
    private Map<Integer,Integer> dateMap; //日期对应的月经期信息,安全，生理期，排卵日

    private ArrayList<Integer> editDates;    //编辑过的日期
    private ArrayList<Integer> dates;    //当前月的日期列表

    private Bitmap editMark;    //标记是否有新编辑内容的标记

    private boolean inMonthTag = false;    //是否属于当月日期

    private Date lastDate;    //设置前月的经期开始日期
    private int periodDuration;    //经期天数
    private int menstrualInterval;    //周期天数

    /**
     * Cells added by fill(); fill() removes each listed view from the grid before adding new ones.
     */
    private ArrayList<View> views = new ArrayList<>();  //所有日期的视图列表


    //TODO 设置数据
    public void setData(){
        // Must run before fill(), because fill() passes lastDate, periodDuration and
        // menstrualInterval to the calculator.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        //设置上个月经期开始日期、经期和周期，没有保存资料时为一个月前、7天和30天
        try {
            // Stored dates use the yyyy.MM.dd pattern; a missing or malformed value makes parse
            // throw ParseException and lands in the fallback below.
            lastDate = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA).parse(
                    preferences.getString(BBTKeys.KEY_PERIOD_LAST_DATE, ""));
        } catch (ParseException e) {
            Calendar temp = Calendar.getInstance();
            temp.add(Calendar.MONTH, -1);
            lastDate = temp.getTime();
        }
        periodDuration = preferences.getInt(BBTKeys.KEY_MENSTRUAL_LENGTH, 7);
        menstrualInterval = preferences.getInt(BBTKeys.KEY_PERIOD_LENGTH, 30);

        //设置已编辑的日期
        editDates = new ArrayList<>();
        editDates.add(1);
        editDates.add(13);
        editDates.add(21);
        editDates.add(22);
    }

    public CalendarCard(Context context, Calendar calendar, int aveWidth) {
        super(context);

        // Order matters: init() ends in fill(), which needs the preference values that setData()
        // loads.
        setData();
        init(calendar, aveWidth);
    }

    //初始化
    public void init(Calendar calendar, int aveWidth) {
        this.calendar = calendar;
        this.aveWidth = aveWidth;
        // Clears the cached day list so a new month is not drawn from the old month's days.
        dayList = null;

        editMark = BitmapFactory.decodeResource(getResources(), R.drawable.edit_mark);  //加载标记图片

        fill();
    }

    //填充日期
    public void fill() {
        // Calendar.MONTH is zero-based, so one is added and the calculator gets a month from 1 to
        // 12, e.g. 3 for March.
        dateMap = MenstrualCycleCalculator.apply(lastDate,
                periodDuration, menstrualInterval, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1); //计算经期信息

        dates = getDayList();   //获取日期列表

        // Today's date is used only to pick the today backgrounds, and only when the shown month
        // is the current month.
        Calendar cal = Calendar.getInstance();
        int today = cal.get(Calendar.DAY_OF_MONTH);   //今天是几号

        boolean curMonthTag = false;

        if (cal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                && Calendar.getInstance().get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) { //当前月

            curMonthTag = true;
        }

        // Takes the cells of an earlier fill() off the grid so repeated calls do not stack views.
        for(int i = 0; i < views.size(); i++) {

            removeView(views.get(i));
        }

        inMonthTag = false;
        for(int i = 0; i < dates.size(); i++) {
            // Seven cells per row with Sunday first; index 9 gives row 1, column 2.
            int row = i/7;   //行号
            int col = i%7; //列号

            // The grid holds at most two day-1 entries: the start of this month and the start of
            // the trailing next-month days. Each flips the flag, so only the cells between them
            // count as in-month. The flag is cleared before the loop.
            if(dates.get(i) == 1) {    //月份切换
                inMonthTag = !inMonthTag;
            }

            // Edit marks are drawn only on in-month days, so a padding day with the same number,
            // such as the 1st of the next month, gets a plain TextView.
            TextView dateT = getTextView(row, col, getContext(), editDates.contains(dates.get(i)) && inMonthTag);   //添加日期

                if(inMonthTag) {    //当月日期
                    boolean todayTag = false;    //是否为当天

                    // A matching day number means today only when the shown month is the current
                    // one.
                    if(curMonthTag && dates.get(i) == today) { //当天
                        todayTag = true;
                    }

                    // Fertile days and safe days both use the safe backgrounds, told apart by
                    // their text color.
                    if(dateMap.get(dates.get(i)) == MenstrualCycleCalculator.OVULATION) {   //排卵期
                        if(todayTag) {
                            dateT.setBackground(getResources().getDrawable(bg[SAFE_AND_TODAY]));
                        } else {
                            dateT.setBackground(getResources().getDrawable(bg[SAFE]));
                        }
                        dateT.setTextColor(getResources().getColor(R.color.ovulation_color));
                    } else if(MenstrualCycleCalculator.OVULATION_DATE == dateMap.get(dates.get(i))) {    //排卵日
                        if(todayTag) {
                            dateT.setBackground(getResources().getDrawable(bg[OVULATION_DATE_AND_TODAY]));
                        } else {
                            dateT.setBackground(getResources().getDrawable(bg[OVULATION_DATE]));
                        }
                        dateT.setTextColor(Color.WHITE);
                    } else if(MenstrualCycleCalculator.MENSTRUAL_PERIOD == dateMap.get(dates.get(i))) {
                        if(todayTag) {
                            dateT.setBackground(getResources().getDrawable(bg[MENSTRUAL_PERIOD_AND_TODAY]));
                        } else {
                            dateT.setBackground(getResources().getDrawable(bg[MENSTRUAL_PERIOD]));
                        }
                        dateT.setTextColor(Color.WHITE);
                    } else {
                        if(todayTag) {
                            dateT.setBackground(getResources().getDrawable(bg[SAFE_AND_TODAY]));
                        } else {
                            dateT.setBackground(getResources().getDrawable(bg[SAFE]));
                        }
                        dateT.setTextColor(getResources().getColor(R.color.safe_color));
                    }
                } else {  //非当月日期
                    dateT.setTextColor(getResources().getColor(R.color.mid_gray));
                }

            // Cells are added in list order, but each cell's position comes from the row and
            // column in its layout params.
            dateT.setText(dates.get(i) + "");
            views.add(dateT);
            addView(dateT);
        }
    }

    /*
    * 设置当前日历的日期
    * */
    public ArrayList<Integer> getDayList() {
        // Built once per init() and reused by later calls for the same calendar.
        if(dayList != null) {
            return dayList;
        } else {
            dayList  = new ArrayList<>();

            // Works on a copy, so the shown calendar keeps its day.
            Calendar ca = Calendar.getInstance();
            ca.setTime(calendar.getTime());

            ca.set(Calendar.DAY_OF_MONTH, 1);    //设置为当月第一天

            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this is the count of leading
            // days from the previous month; a month starting on Wednesday (4) needs 3.
            int dayStart = (ca.get(Calendar.DAY_OF_WEEK) - 1)%7;  //获取这一天是当前星期几

            if (dayStart < 0) {
                dayStart += 7;
            }

            int dayEnd;

            int day = ca.getActualMaximum(Calendar.DAY_OF_MONTH);   //本月天数

            ca.set(Calendar.DAY_OF_MONTH, day); //设置为最后一天

            // Counts trailing days up to Saturday: a month ending on Thursday (5) gets 2, and one
            // ending on Saturday gets 0.
            dayEnd = (7 - ca.get(Calendar.DAY_OF_WEEK))%7;   //获取月末到本周最后一天的天数

            if (dayEnd < 0) {
                dayEnd += 7;
            }

            // Steps back from this month's last day into the previous month, whose length
            // getActualMaximum then gives.
            ca.add(Calendar.MONTH, -1); //设置为上一个月

            int lastDay = ca.getActualMaximum(Calendar.DAY_OF_MONTH);   //上一月的天数

            // With dayStart 3 and a 31-day previous month this adds 29, 30 and 31.
            for(int i = dayStart - 1; i >= 0; i--) {    //添加开头的日期

                dayList.add(lastDay - i);
            }

            for(int i = 1; i <= day; i++) { //添加本月的天数

                dayList.add(i);
            }

            // The trailing next-month days restart at 1, which gives fill() the second day-1 entry
            // that ends the in-month range.
            for(int i = 1; i <= dayEnd; i++) {   //添加末尾天数

                dayList.add(i);
            }
        }

        return dayList;
    }

    /*
    * 获取日期视图
    * */
    private TextView getTextView(int row, int col, Context context, boolean editMarkTag) {

        TextView txt;

        // Edited days use an anonymous subclass that paints the mark over the normal text.
        if(editMarkTag) {  //有编辑新内容
            txt = new TextView(context) {

                @Override
                protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);

                    // The whole bitmap is scaled into a box running from two thirds of the cell's
                    // width and height to 10 pixels short of its right and bottom edges; for a
                    // 90-pixel cell that is (60, 60) to (80, 80).
                    Rect src = new Rect(0, 0, editMark.getWidth(), editMark.getHeight());
                    int width = getWidth();
                    int height = getHeight();

                    Rect dst = new Rect(width * 2/3, height * 2/3, width - 10, height - 10);

                    canvas.drawBitmap(editMark, src, dst, new Paint());
                }
            };
        } else {
            txt = new TextView(context);
        }

        txt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        txt.setTextSize(18);
        txt.getPaint().setFakeBoldText(true);

        GridLayout.LayoutParams lp = new LayoutParams();
        lp.rowSpec = spec(row);
        lp.columnSpec = spec(col);
        lp.setGravity(Gravity.CENTER);
        lp.width = aveWidth;
        lp.height = aveWidth;

        // The first and last columns drop their outer margin, so a row's outer cells sit flush
        // with the grid's sides.
        if (col == 0) {
            lp.setMargins(0, 5, 5, 5);
        } else if (col == 6) {
            lp.setMargins(5, 5, 0, 5);
        } else {
            lp.setMargins(5, 5, 5, 5);
        }
        txt.setLayoutParams(lp);

        return txt;
        }
}
