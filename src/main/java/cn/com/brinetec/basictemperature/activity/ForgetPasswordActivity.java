/*
 * Lets a user reset a password by requesting a verification code for an account and then
 * submitting the account, new password and code. Both network calls go through helpers whose
 * callbacks only post a message to ForgetPasswordHandler. That message carries a string resource
 * id, and the handler shows that string and updates the views. A successful code request starts a
 * 61-second countdown on the code button, which stays disabled until the countdown ends or the
 * request fails. A successful reset closes the screen. Clicks are dispatched by view id in
 * onClick.
 */
package cn.com.brinetec.basictemperature.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.base.BaseActivity;
import cn.com.brinetec.basictemperature.network.ForgetPasswordHelper;
import cn.com.brinetec.basictemperature.network.SuccessFailureHandler;
import cn.com.brinetec.basictemperature.network.VerificationHelper;
import cn.com.brinetec.basictemperature.network.util.Constants;
import cn.com.brinetec.basictemperature.util.ActivityManager;
import cn.com.brinetec.basictemperature.util.CommonUtil;

import java.lang.ref.WeakReference;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener, Constants {
    /**
     * Built in onCreate, so messages posted to it from the helper callbacks are handled on that
     * thread's looper.
     */
    private Handler handler;
    TextView title;
    EditText accountText;
    EditText captchaText;
    EditText passwordText;
    EditText passwordRepeatText;
    Button verificationButton;
    Button commitButton;
    /**
     * Replaced each time a code request succeeds. The code button stays disabled while it runs, so
     * only one countdown is active at a time.
     */
    CountDownTimer getCaptchaTimer;
    /**
     * Message.what values. Each message's obj is the boxed string resource id passed to the helper
     * callback, cast back to Integer in the handler.
     */
    private static final int MSG_VERIFICATION_SUCCESS = 0;
    private static final int MSG_VERIFICATION_FAIL = 1;
    private static final int MSG_GET_BACK_SUCCESS = 2;
    private static final int MSG_GET_BACK_FAIL = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        handler = new ForgetPasswordHandler(this);
        title = findViewById(R.id.title);
        accountText = findViewById(R.id.register_account);
        passwordText = findViewById(R.id.register_password);
        passwordRepeatText = findViewById(R.id.register_password_repeat);
        captchaText = findViewById(R.id.register_captcha_text);
        verificationButton = findViewById(R.id.register_captcha_button);
        commitButton = findViewById(R.id.register_done);
        title.setText(getString(R.string.forget_password));
        commitButton.setText(R.string.get_back_password);
        ActivityManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks no longer touch the button after the activity is
        // destroyed.
        if(getCaptchaTimer != null) getCaptchaTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.register_captcha_button:
                requestVerification();
                break;
            case R.id.register_done:
                commitForgetPassword();
                break;
        }
    }

    /**
     * Validation stops at the first problem, so only one message shows at a time. The password
     * mismatch is checked first; two empty passwords count as equal and then fail in
     * isPasswordValid instead. The && chain short-circuits: for example, an empty account shows
     * only the empty-account message, and the password and code are not checked. Nothing is sent
     * unless every check passes.
     */
    private void commitForgetPassword() {
        boolean submit;
        String account = accountText.getText().toString();
        String captcha = captchaText.getText().toString();
        String password = passwordText.getText().toString();
        String passwordRepeat = passwordRepeatText.getText().toString();

        if (!password.equals(passwordRepeat)) {
            makeText(R.string.different_password);
            return;
        }
        submit = isAccountValid(account) && isPasswordValid(password) && isCaptchaValid(captcha);

        if (submit) {
            // The result comes back as a message. Success closes the activity; failure only shows
            // the helper's message, leaving the fields for correction.
            ForgetPasswordHelper.doForgetPassword(account, password, captcha, new SuccessFailureHandler() {
                @Override
                public void onSuccess(int msgId) {
                    Message msg = Message.obtain(handler, MSG_GET_BACK_SUCCESS, msgId);
                    msg.sendToTarget();
                }

                @Override
                public void onFailure(int msgId) {
                    Message msg = Message.obtain(handler, MSG_GET_BACK_FAIL, msgId);
                    msg.sendToTarget();
                }
            });
        }

    }

    /**
     * Returns false for any account CommonUtil.notEmpty rejects and shows the empty-account
     * message as a side effect. The password and code validators below follow the same pattern
     * with CommonUtil.isEmpty.
     */
    private boolean isAccountValid(String account) {
        boolean notEmpty = CommonUtil.notEmpty(account);
        if (!notEmpty) {
            makeText(R.string.empty_account);
        }
        return notEmpty;
    }

    private boolean isPasswordValid(String password) {
        boolean empty = CommonUtil.isEmpty(password);
        if (empty) {
            makeText(R.string.empty_password);
            return false;
        }
        return true;
    }

    private boolean isCaptchaValid(String captcha) {
        boolean empty = CommonUtil.isEmpty(captcha);
        if (empty) {
            makeText(R.string.empty_verification);
            return false;
        }
        return true;
    }

    /**
     * Disables the button before sending, so repeated taps cannot fire duplicate requests. The
     * button is re-enabled by the failure message or when the countdown finishes. The account text
     * is passed as typed; this method does not check it.
     */
    private void requestVerification() {
        verificationButton.setEnabled(false);
        String account = accountText.getText().toString();

        VerificationHelper.getVerification(account, "forget_password", new SuccessFailureHandler() {
            @Override
            public void onSuccess(int stringId) {
                Message msg = Message.obtain(handler, MSG_VERIFICATION_SUCCESS, stringId);
                msg.sendToTarget();
            }

            @Override
            public void onFailure(int stringId) {
                Message msg = Message.obtain(handler, MSG_VERIFICATION_FAIL, stringId);
                msg.sendToTarget();
            }
        });
    }

    /**
     * Static with a weak reference, so queued messages do not keep a finished activity alive. If
     * the activity has been collected, the message is ignored.
     */
    private static class ForgetPasswordHandler extends Handler {
        WeakReference<ForgetPasswordActivity> context;

        private ForgetPasswordHandler(ForgetPasswordActivity context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            final ForgetPasswordActivity forgetPasswordActivity = context.get();
            if (forgetPasswordActivity != null) {
                switch (msg.what) {
                    case MSG_VERIFICATION_SUCCESS:
                        forgetPasswordActivity.makeText((Integer) msg.obj);
                        // Greys the button for the length of the countdown; onFinish restores the
                        // normal background.
                        forgetPasswordActivity.verificationButton.setBackground(forgetPasswordActivity.getResources().getDrawable(R.drawable.button_disable_bg));
                        // Runs 61000 ms with a tick every 1000 ms. Its callbacks hold the
                        // activity, which is why onDestroy cancels it.
                        forgetPasswordActivity.getCaptchaTimer = new CountDownTimer(61000, 1000) {
                            String timeLeft = forgetPasswordActivity.getString(R.string.get_verification_time_left);

                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Seconds left come from integer division lowered by one. For
                                // example, 30500 ms left gives 30500 / 1000 - 1 = 29, inserted
                                // into the time-left format string.
                                forgetPasswordActivity.verificationButton.setText(String.format(timeLeft, (millisUntilFinished / 1000) - 1));
                            }

                            @Override
                            public void onFinish() {
                                forgetPasswordActivity.verificationButton.setText(R.string.get_captcha);
                                forgetPasswordActivity.verificationButton.setEnabled(true);
                                forgetPasswordActivity.verificationButton.setBackground(forgetPasswordActivity.getResources().getDrawable(R.drawable.button_bg));
                            }
                        };
                        forgetPasswordActivity.getCaptchaTimer.start();
                        break;
                    // Re-enables the button at once so the user can ask again; no countdown is
                    // started.
                    case MSG_VERIFICATION_FAIL:
                        forgetPasswordActivity.verificationButton.setEnabled(true);
                        forgetPasswordActivity.makeText((Integer) msg.obj);
                        break;
                    case MSG_GET_BACK_FAIL:
                        forgetPasswordActivity.makeText((Integer) msg.obj);
                        break;
                    // Shows the helper's message and closes the screen.
                    case MSG_GET_BACK_SUCCESS:
                        forgetPasswordActivity.makeText((Integer) msg.obj);
                        forgetPasswordActivity.finish();
                }
            }
        }
    }
}
