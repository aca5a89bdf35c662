/*
 * Shows a seven-step operating guide as a list in which each row has a numbered circle, a text
 * and, for the first six rows, a picture, plus a vertical line that links the rows. GuideAdapter
 * inflates each row, records the row and its line in guides and lines, and starts a thread that
 * waits until the row has a nonzero height and then sends the row index to MyHandler. The handler
 * reads those two arrays to size that row's line. The title back arrow finishes the activity, and
 * onCreate registers the activity with ActivityManager.
 */
package cn.com.brinetec.basictemperature.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.util.ActivityManager;

import java.lang.ref.WeakReference;

public class OperatingGuideActivity extends Activity {
    /**
     * MyHandler keeps only a weak reference, so messages still queued from the row threads are
     * dropped once the activity has been collected.
     */
    private Handler handler = new MyHandler(this);
    /**
     * Row count used by the adapter and by the handler's last-row test; CIRCLE and mTexts have
     * seven entries but GUIDE_PIC has six, so getView guards the picture index and row 6 shows no
     * picture.
     */
    private static final int COUNT = 7;
    private static final int[] CIRCLE = new int[]{R.drawable.circle1, R.drawable.circle2, R.drawable.circle3,
            R.drawable.circle4, R.drawable.circle5, R.drawable.circle6, R.drawable.circle7};
    private static final int[] GUIDE_PIC = new int[] {R.drawable.guide1, R.drawable.guide2, R.drawable.guide3,
        R.drawable.guide4, R.drawable.guide5, R.drawable.guide6};
    private String[] mTexts;
    private TextView titleText;
    private ImageView returnButton;
    private ListView list;

    /**
     * Indexed by row position: getView writes a slot, and the handler reads it after that row's
     * thread reports; a later getView call for the same position overwrites the slot.
     */
    private View[] guides = new View[COUNT];
    private View[] lines = new View[COUNT];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_users_guide);
        mTexts = new String[]{getResources().getString(R.string.guide_text_1),
                getResources().getString(R.string.guide_text_2),
                getResources().getString(R.string.guide_text_3),
                getResources().getString(R.string.guide_text_4),
                getResources().getString(R.string.guide_text_5),
                getResources().getString(R.string.guide_text_6),
                getResources().getString(R.string.guide_text_7)};
        titleText = findViewById(R.id.title_text);
        returnButton = findViewById(R.id.title_left_button);
        list = findViewById(R.id.guide_list);

        titleText.setText(R.string.operating_guide);
        returnButton.setImageResource(R.drawable.back_arrow_no_line);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        list.setAdapter(new GuideAdapter());

        ActivityManager.getInstance().addActivity(this);
    }

    /**
     * Multiplies by screen density and adds 0.5 so the int cast rounds to nearest, e.g. 13dp at
     * density 1.5 gives 19.5 + 0.5 = 20px.
     */
    private int dp2px(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }// dp2px end

    private class GuideAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return COUNT;
        }

        @Override
        public Object getItem(int i) {
            return mTexts[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        } 

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so guides[i]
            // always holds the row that was just returned.
            View v = getLayoutInflater().inflate(R.layout.guide_item, null);
            ImageView circle = v.findViewById(R.id.circle);
            TextView text = v.findViewById(R.id.text);
            ImageView pic = v.findViewById(R.id.pic);
            View line = v.findViewById(R.id.line);

            circle.setImageResource(CIRCLE[i]);
            if(i < mTexts.length) text.setText(mTexts[i]);
            if(i < GUIDE_PIC.length) pic.setImageResource(GUIDE_PIC[i]);

            guides[i] = v;
            lines[i] = line;

            // Wait until the item has been laid out, then let the handler size its line
            new Thread() {
                // The loop spins without sleeping until slot i is filled and the row has been
                // measured, and only then posts the index, so the handler never sizes a line
                // against a zero height.
                @Override
                public void run() {
                    while (guides[i] == null || guides[i].getHeight() == 0);
                    // The message's what field carries the row index that handleMessage uses to
                    // pick the line and the row.
                    handler.sendEmptyMessage(i);
                }
            }.start();
            return v;
        }
    }

    private static class MyHandler extends Handler {
        private final WeakReference<OperatingGuideActivity> weakReference;
        private MyHandler(OperatingGuideActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            if (weakReference != null) {
                OperatingGuideActivity theActivity = weakReference.get();
                if (theActivity == null) return;
                if(msg.what != 0) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(theActivity.dp2px(6), -1);
                    lp.setMargins(theActivity.dp2px(13), 0, 0, 0);
                    theActivity.lines[msg.what].setLayoutParams(lp);
                }

                // Rows 0 to 5 get a minimum line height equal to their row height so that
                // consecutive lines join; the last row (index 6) gets only 13dp, so its line stops
                // near the circle.
                if(msg.what < COUNT - 1)
                    theActivity.lines[msg.what].setMinimumHeight(theActivity.guides[msg.what].getHeight());
                else theActivity.lines[msg.what].setMinimumHeight(theActivity.dp2px(13));
            }

        }
    }

}
