package cn.com.brinetec.basictemperature.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager of the record screen's month pages.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
