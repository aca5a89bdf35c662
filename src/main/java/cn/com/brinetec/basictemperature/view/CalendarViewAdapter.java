/*
 * Supplies a ViewPager with one CalendarCard per month. Each card is built when its page is needed
 * and removed when the page is dropped, and the card itself is the page's key object.
 */
package cn.com.brinetec.basictemperature.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

/**
 * One CalendarCard a month; page 0 is January 2016.
 */
public class CalendarViewAdapter<T> extends PagerAdapter {
    private static final int FIRST_YEAR = 2016;
    private static final int YEARS = 50;

    private Context context;
    private int aveWidth;

    public CalendarViewAdapter(Context context, int aveWidth) {
        this.context = context;
        this.aveWidth = aveWidth;
    }

    @Override
    public int getCount() {
        // 50 years of 12 months gives 600 pages.
        return YEARS * 12;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Calendar month = Calendar.getInstance();
        // Position 13 gives FIRST_YEAR + 1 and month index 1, and the card gets the first day of
        // that month.
        month.set(FIRST_YEAR + position / 12, position % 12, 1);
        CalendarCard card = new CalendarCard(context, month, aveWidth);
        container.addView(card);
        return card;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the card itself, so an identity comparison is enough.
        return view == object;
    }
}
