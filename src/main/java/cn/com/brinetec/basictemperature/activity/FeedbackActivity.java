/*
 * Collects free-text feedback and submits it through FeedBackHelper, showing a progress dialog
 * while the request runs. The helper's success or failure callback only posts a message to
 * MyHandler, which was built in onCreate and so handles it on that thread's looper, where it
 * updates the dialog, toast and text field. Success clears the field and closes the screen.
 * Failure keeps the text so the user can send it again.
 */
package cn.com.brinetec.basictemperature.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.base.BaseActivity;
import cn.com.brinetec.basictemperature.network.FeedBackHelper;
import cn.com.brinetec.basictemperature.network.SuccessFailureHandler;
import cn.com.brinetec.basictemperature.util.ActivityManager;

import java.lang.ref.WeakReference;

public class FeedbackActivity extends BaseActivity {
    private TextView titleText;
    private ImageView returnButton;
    private EditText feedbackEditText;
    private Button commitButton;
    /**
     * Cancelable, so the user can hide it while the request keeps running. A later result still
     * calls dismiss, which does nothing on a dialog that is already hidden.
     */
    private ProgressDialog mProgressDialog;
    private MyHandler mHandler;

    /**
     * Message.what values sent from the feedback callbacks to MyHandler; these messages carry no
     * obj.
     */
    private static final int FEED_BACK_FAIL = 0;
    private static final int FEED_BACK_SUCCESS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressDialog = new ProgressDialog(this);
        mHandler = new MyHandler(this);
        setContentView(R.layout.activity_feedback);
        titleText = findViewById(R.id.title_text);
        returnButton = findViewById(R.id.title_left_button);
        feedbackEditText = findViewById(R.id.feedback_edit_text);
        titleText.setText(R.string.feedback);
        returnButton.setImageResource(R.drawable.back_arrow_no_line);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        commitButton = findViewById(R.id.button_submit);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty field is refused; text made only of spaces passes and is
                // sent as typed.
                if (feedbackEditText.getText().toString().equals("")) {
                    makeText("请提出您的建议哦");
                } else {
                    mProgressDialog.setMessage("请稍后");
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.show();

                    // The callbacks only post a message, so the dialog and views are touched in
                    // handleMessage on the handler's thread, not on whatever thread the helper
                    // calls back on.
                    FeedBackHelper.doFeedBack(feedbackEditText.getText().toString(), new SuccessFailureHandler() {
                        @Override
                        public void onSuccess(int msgId) {
                            Message msg = Message.obtain(mHandler, FEED_BACK_SUCCESS);
                            msg.sendToTarget();
                        }

                        @Override
                        public void onFailure(int msgId) {
                            Message msg = Message.obtain(mHandler, FEED_BACK_FAIL);
                            msg.sendToTarget();
                        }
                    });
                }

            }
        });
        ActivityManager.getInstance().addActivity(this);
    }

    /**
     * Static and holding the activity weakly, so a reply that arrives after the screen is gone
     * does not keep it in memory. In that case handleMessage finds null and drops the message.
     */
    private static class MyHandler extends Handler {
        WeakReference<FeedbackActivity> weakReference;

        public MyHandler(FeedbackActivity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FeedbackActivity theActivity = weakReference.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case FEED_BACK_FAIL:
                    theActivity.mProgressDialog.dismiss();
                    Toast.makeText(theActivity, "网络繁忙,请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case FEED_BACK_SUCCESS:
                    theActivity.mProgressDialog.dismiss();
                    Toast.makeText(theActivity, "感谢您的意见!", Toast.LENGTH_SHORT).show();
                    theActivity.feedbackEditText.setText("");
                    theActivity.finish();
                    break;
            }
        }
    }

}
