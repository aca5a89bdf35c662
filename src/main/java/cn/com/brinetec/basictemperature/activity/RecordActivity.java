/*
 * Shows a month-by-month calendar pager whose page index counts months from January 2016 and
 * starts on the current month. The pager's height is recalculated from the number of week rows
 * each time a page is selected. onCreate also gives four legend labels and the add-event button
 * 17dp left icons. It then posts message 291 to MyHandler, which hides the progress view two
 * seconds later.
 */
package cn.com.brinetec.basictemperature.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.base.BaseActivity;
import cn.com.brinetec.basictemperature.util.CommonUtil;
import cn.com.brinetec.basictemperature.view.CalendarCard;
import cn.com.brinetec.basictemperature.view.CalendarViewAdapter;
import cn.com.brinetec.basictemperature.view.ViewPager;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class RecordActivity extends BaseActivity {
    private String TAG = getClass().getSimpleName();
    /**
     * Computed once when the class loads, with a zero-based month, e.g. March 2018 gives (2018 -
     * 2016) * 12 + 2 = 26; this matches how setPagerHeight turns a position back into a year and
     * month.
     */
    private static int CURRENT_INDEX =
            (Calendar.getInstance().get(Calendar.YEAR) - 2016) * 12
                    + Calendar.getInstance().get(Calendar.MONTH);
    private ViewPager mViewPager;

    private Handler handler = new MyHandler(this);

    private CalendarViewAdapter<CalendarCard> adapter;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        mViewPager = findViewById(R.id.vp_calendar);
        progress = findViewById(R.id.progress);

        int px3 = CommonUtil.dip2px(this, 3);
        // One cell width: the screen width minus 60px and two 3dp gaps, split into 7 day columns;
        // setPagerHeight also uses it as the row height base.
        final int aveWidth = (CommonUtil.getScreenWidth(this) - 20 * 3 - px3 * 2) / 7;
        adapter = new CalendarViewAdapter<>(this, aveWidth);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(CURRENT_INDEX);
        // The page-change listener is attached only after setCurrentItem, so the starting page's
        // height has to be set here directly.
        setPagerHeight(CURRENT_INDEX, aveWidth);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(
                    int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageSelected(int position) {setPagerHeight(position, aveWidth);}
            @Override public void onPageScrollStateChanged(int state) {}
        });

        TextView safe = findViewById(R.id.safe);
        TextView menstrual = findViewById(R.id.menstrual);
        TextView ovulation = findViewById(R.id.ovulation);
        TextView ovulationDate = findViewById(R.id.ovulation_date);

        safe.setCompoundDrawables(getLeftDrawable(R.drawable.calendar_blue_cell),
                null, null, null);
        menstrual.setCompoundDrawables(getLeftDrawable(R.drawable.calendar_orange_cell),
                null, null, null);
        ovulation.setCompoundDrawables(getLeftDrawable(R.drawable.calendar_pink_cell),
                null, null, null);
        ovulationDate.setCompoundDrawables(getLeftDrawable(R.drawable.calendar_red_cell),
                null, null, null);

        Button addEvent = findViewById(R.id.add_event);
        addEvent.setCompoundDrawables(getLeftDrawable(R.drawable.record_add_event), null, null, null);

        // 291 is the only code MyHandler acts on; it hides the progress view after 2000 ms.
        handler.sendEmptyMessageDelayed(291, 2000);
    }

    private Drawable getLeftDrawable(int left) {
        Drawable drawable = getResources().getDrawable(left);
        // setCompoundDrawables draws using the drawable's existing bounds, so without this 17dp
        // square the icons would have no size.
        drawable.setBounds(0, 0, CommonUtil.dip2px(this, 17), CommonUtil.dip2px(this, 17));
        return drawable;
    }

    /**
     * Sizes the pager to the number of week rows in the month of the given page.
     */
    private void setPagerHeight(int position, int aveWidth) {
        Calendar tmp = Calendar.getInstance();
        // Pages count the months from January 2016, as CURRENT_INDEX does.
        tmp.set(2016 + position / 12, position % 12, 1);
        // Leading blank cells before day 1, with DAY_OF_WEEK Sunday=1, so a month starting on
        // Sunday gives 0 and one starting on Saturday gives 6.
        int startCount = (tmp.get(Calendar.DAY_OF_WEEK) - 1) % 7;
        if (startCount < 0) startCount += 7;

        int monthCount = tmp.getActualMaximum(Calendar.DAY_OF_MONTH);
        tmp.set(Calendar.DAY_OF_MONTH, monthCount);
        // Trailing blank cells after the last day, so a month ending on Saturday (7) gives 0.
        int endCount = (7 - tmp.get(Calendar.DAY_OF_WEEK)) % 7;
        if (endCount < 0) endCount += 7;

        // Total cells divided by 7 is the number of week rows, e.g. a 31-day month starting
        // Wednesday (3 leading) and ending Friday (1 trailing) gives 35 / 7 = 5 rows of aveWidth +
        // 10 px.
        mViewPager.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (startCount + monthCount + endCount) / 7 * (aveWidth + 10)));
    }

    private static class MyHandler extends Handler {
        WeakReference<RecordActivity> weakReference;

        MyHandler(RecordActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The progress view is touched only while the activity is still reachable through the
            // weak reference.
            RecordActivity theActivity = weakReference.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case 291:
                        theActivity.progress.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
