/*
 * Lays the items out as fixed-height rows in one vertical LinearLayout, padded by blank rows, and
 * sizes itself to three rows. setSelection scrolls directly and colours the middle row. After a
 * touch ends, settleCheck polls the scroll position until it stops changing, then snaps, recolours
 * and calls the listener. selectedIndex, lastScrollY and itemHeight are shared by these paths, and
 * a scroll offset of i * itemHeight stands for item i.
 */
package cn.com.brinetec.basictemperature.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items: three rows show, the middle one is the selection. When a scroll
 * of the user's settles, the wheel snaps to the nearest item and reports it.
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    /**
     * Empty rows above the first item and below the last, so that both can reach the middle.
     */
    private static final int OFFSET = 1;
    private static final int SETTLE_CHECK_MS = 50;

    private LinearLayout itemsLayout;
    private List<String> items = new ArrayList<>();
    private int itemHeight;
    private int selectedIndex;
    private int lastScrollY;
    private OnWheelViewListener onWheelViewListener;

    /**
     * Polls because a fling keeps scrolling after the finger lifts; it reposts itself every 50 ms
     * while the position still moves.
     */
    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() != lastScrollY) {
                lastScrollY = getScrollY();
                postDelayed(this, SETTLE_CHECK_MS);
                return;
            }
            // Picks the nearest row by rounding: with itemHeight 120 px and scrollY 190, 190 / 120
            // ≈ 1.58 rounds to item 2, which then scrolls to 240.
            selectedIndex = clamp(Math.round((float) getScrollY() / itemHeight));
            smoothScrollTo(0, selectedIndex * itemHeight);
            refreshItems();
            if (onWheelViewListener != null) {
                // The listener is called only from here, so only the user's scrolls notify it.
                onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
            }
        }
    };

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setVerticalScrollBarEnabled(false);
        // Every row is 40 dp tall, converted to pixels once.
        itemHeight = CommonUtil.dip2px(getContext(), 40);
        itemsLayout = new LinearLayout(getContext());
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        addView(itemsLayout);
    }

    public void setItems(List<String> list) {
        // Takes a copy, so later changes to the caller's list do not reach the wheel.
        items = new ArrayList<>(list);
        itemsLayout.removeAllViews();
        for (int i = 0; i < OFFSET; i++) {
            itemsLayout.addView(createItem(""));
        }
        for (String item : items) {
            itemsLayout.addView(createItem(item));
        }
        for (int i = 0; i < OFFSET; i++) {
            itemsLayout.addView(createItem(""));
        }
        // The earlier selection is kept, clamped to the new size.
        setSelection(selectedIndex);
    }

    /**
     * Moves to the item at the index, clamped to the first or last; the listener is not called.
     */
    public void setSelection(int position) {
        selectedIndex = clamp(position);
        scrollTo(0, selectedIndex * itemHeight);
        // Synced so that a pending settle check does not read this jump as movement.
        lastScrollY = getScrollY();
        refreshItems();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        onWheelViewListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            lastScrollY = getScrollY();
            // Removes a check still pending from an earlier touch, so only one runs.
            removeCallbacks(settleCheck);
            postDelayed(settleCheck, SETTLE_CHECK_MS);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to three rows (OFFSET * 2 + 1) whatever the parent allows; with 120
        // px rows that is 360 px.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(itemHeight * (OFFSET * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Before the first layout the rows have no height, so a selection made then is applied here.
        if (changed) {
            scrollTo(0, selectedIndex * itemHeight);
        }
    }

    private int clamp(int position) {
        // For n items, the result stays within 0 to n - 1.
        return Math.max(0, Math.min(position, items.size() - 1));
    }

    private TextView createItem(String text) {
        TextView view = new TextView(getContext());
        // The row height matches itemHeight so that scroll offsets line up with rows.
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(18);
        view.setText(text);
        return view;
    }

    private void refreshItems() {
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            ((TextView) itemsLayout.getChildAt(i)).setTextColor(getResources().getColor(
                    i == selectedIndex + OFFSET ? R.color.ugly_orange : R.color.mid_gray));
        }
    }
}
