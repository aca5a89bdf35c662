/*
 * Registration screen: it requests a verification code through VerificationHelper, checks the form
 * locally and submits it through RegisterHelper along with the openId and openIdFrom extras from
 * the launching Intent. Both network callbacks only post messages to RegisterHandler, with a
 * string resource id in obj. The handler shows that string and updates the views. It runs a
 * 61-second countdown on the code button after a code is sent, re-enables the button if the
 * request fails, and opens LoginActivity with the account and password once registration succeeds.
 */
package cn.com.brinetec.basictemperature.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.base.BaseActivity;
import cn.com.brinetec.basictemperature.network.RegisterHelper;
import cn.com.brinetec.basictemperature.network.SuccessFailureHandler;
import cn.com.brinetec.basictemperature.network.VerificationHelper;
import cn.com.brinetec.basictemperature.network.util.Constants;
import cn.com.brinetec.basictemperature.util.ActivityManager;
import cn.com.brinetec.basictemperature.util.CommonUtil;

import java.lang.ref.WeakReference;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, Constants {
    /**
     * The four message codes that RegisterHandler switches on; each message's obj is a string
     * resource id passed to makeText.
     */
    private final static int MSG_VERIFICATION_SUCCESS = 0;
    private final static int MSG_VERIFICATION_FAIL = 1;
    private final static int MSG_REGISTER_SUCCESS = 2;
    private final static int MSG_REGISTER_FAIL = 3;

    public static final int REGISTER_SUCCESS_CODE = 201;

    private EditText accountText;
    private EditText passwordText;
    private EditText passwordRepeatText;
    private EditText captchaText;
    private Button verificationButton;
    private CheckBox provisionCheck;
    /**
     * Read from the launching Intent's extras and passed unchanged to doRegister, so they are null
     * if the Intent lacks them.
     */
    private String openIdFrom;
    private String openId;

    private Handler handler;

    private CountDownTimer getCaptchaTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_register);

        // Created before any click can trigger a request, because every network callback posts to
        // this handler.
        handler = new RegisterHandler(this);

        accountText = findViewById(R.id.register_account);
        passwordText = findViewById(R.id.register_password);
        passwordRepeatText = findViewById(R.id.register_password_repeat);
        captchaText = findViewById(R.id.register_captcha_text);
        verificationButton = findViewById(R.id.register_captcha_button);
        provisionCheck = findViewById(R.id.register_provision_check);

        Intent intent = getIntent();
        openId = intent.getStringExtra("openId");
        openIdFrom = intent.getStringExtra("openIdFrom");

        ActivityManager.getInstance().addActivity(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the countdown stops its onTick and onFinish from changing the button after
        // the activity is destroyed.
        if(getCaptchaTimer != null) getCaptchaTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.register_provision:
                readProvision();
                break;
            case R.id.register_captcha_button:
                requestVerification();
                break;
            case R.id.register_done:
                commitRegister();
                break;
        }

    }

    private void requestVerification() {
        // The button stays disabled until the request fails or the countdown finishes, which
        // blocks repeated requests in the meantime.
        verificationButton.setEnabled(false);

        final String account = accountText.getText().toString();
        // Reads the account at the moment of the tap; the callbacks change no views themselves and
        // only forward the result id to the handler.
        VerificationHelper.getVerification(account, "register",  new SuccessFailureHandler() {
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

    private void commitRegister() {
        final String account = accountText.getText().toString();
        final String captcha = captchaText.getText().toString();
        final String password = passwordText.getText().toString();
        String passwordRepeat = passwordRepeatText.getText().toString();
        // The password match is checked first; after that, && stops at the first failed check, so
        // only one toast appears, e.g. an empty account and an empty password show only
        // empty_account.
        if (!password.equals(passwordRepeat)) {
            makeText(R.string.different_password);
        } else if (isAccountValid(account) && isPasswordValid(password) &&
                isCaptchaValid(captcha) && isAcceptProvision()) {
            RegisterHelper.doRegister(account, password, captcha, openId, openIdFrom,
                    new SuccessFailureHandler() {
                @Override
                public void onSuccess(int msgId) {//注册成功
                    // The account and password ride in the message data so the handler can pass
                    // them to LoginActivity.
                    Bundle bundle = new Bundle();
                    bundle.putString("account", account);
                    bundle.putString("password", password);

                    Message msg = Message.obtain(handler, MSG_REGISTER_SUCCESS, msgId);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }

                @Override
                public void onFailure(int msgId) {//注册失败
                    Message msg = Message.obtain(handler, MSG_REGISTER_FAIL, msgId);
                    msg.sendToTarget();
                }
            });
        }
    }

    /**
     * Unlike the next two checks, this one is written with notEmpty rather than isEmpty; any
     * failing check shows its own toast before returning false.
     */
    private boolean isAccountValid(String account) {
        boolean valid = CommonUtil.notEmpty(account);
        if (!valid) {
            makeText(R.string.empty_account);
        }
        return valid;
    }

    private boolean isPasswordValid(String password) {
        boolean valid = true;
        if (CommonUtil.isEmpty(password)) {
            valid = false;
            makeText(R.string.empty_password);
        }
        return valid;
    }

    private boolean isCaptchaValid(String captcha) {
        boolean valid = true;
        if (CommonUtil.isEmpty(captcha)) {
            valid = false;
            makeText(R.string.empty_verification);
        }
        return valid;
    }

    private boolean isAcceptProvision() {
        // Registration is not submitted unless the provision box is checked.
        boolean accept = provisionCheck.isChecked();
        if(!accept) makeText(R.string.read_provision);
        return accept;
    }

    private void readProvision() {
        CommonUtil.showProvisionDialog(this);
    }

    private static class RegisterHandler extends Handler {
        WeakReference<RegisterActivity> context;

        private RegisterHandler(RegisterActivity context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // Views are changed only while the activity is still reachable; otherwise the message
            // is ignored.
            final RegisterActivity registerActivity = context.get();
            if(registerActivity != null){
                switch (msg.what) {
                    case MSG_VERIFICATION_SUCCESS:
                        //设置验证码的显示时间
                        registerActivity.makeText((int) msg.obj);
                        registerActivity.verificationButton
                                .setBackground(registerActivity.getResources()
                                        .getDrawable(R.drawable.button_disable_bg));
                        // The timer runs 61 seconds and ticks every second; each tick shows the
                        // whole seconds left minus one, e.g. 30500 ms left shows 29.
                        registerActivity.getCaptchaTimer = new CountDownTimer(61 * 1000, 1000) {
                            // The format string is loaded once when the timer is built and reused
                            // on every tick.
                            String timeLeft = registerActivity
                                    .getString(R.string.get_verification_time_left);

                            @Override
                            public void onTick(long millisUntilFinished) {
                                registerActivity.verificationButton
                                        .setText(String.format(timeLeft, millisUntilFinished / 1000 - 1));
                            }

                            @Override
                            public void onFinish() {
                                registerActivity.verificationButton.setText(R.string.get_captcha);
                                registerActivity.verificationButton.setEnabled(true);
                                registerActivity.verificationButton
                                        .setBackground(registerActivity.getResources()
                                                .getDrawable(R.drawable.button_bg));
                            }
                        };
                        registerActivity.getCaptchaTimer.start();
                        break;
                    case MSG_VERIFICATION_FAIL:
                        // On failure no countdown runs, so the button is usable again at once.
                        registerActivity.verificationButton.setEnabled(true);
                        registerActivity.makeText((int) msg.obj);
                        break;
                    case MSG_REGISTER_SUCCESS:
                        registerActivity.makeText((int) msg.obj);

                        // Starts LoginActivity with the account and password bundle; this activity
                        // is not finished here.
                        Intent intent = new Intent(registerActivity, LoginActivity.class);
                        intent.putExtras(msg.getData());
                        registerActivity.startActivity(intent);
                        break;
                    case MSG_REGISTER_FAIL:
                        registerActivity.makeText((int) msg.obj);
                        break;
                }

            }
        }//handleMessage end
    }//RegisterHandler end
}// RegisterActivity end
