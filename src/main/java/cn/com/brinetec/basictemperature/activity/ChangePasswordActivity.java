/*
 * Changes the account password using an old-password field and two new-password fields. Focus
 * listeners set each field's check icon and record the last field that gained focus, or lost it
 * while invalid, so a tap on the background can hide the keyboard and re-check that field. The
 * confirm button runs local checks in order and then calls ChangePasswordHelper.doChangePassword.
 * The result callback posts a message to MyHandler, which shows the returned string resource and
 * closes the screen on success.
 */
package cn.com.brinetec.basictemperature.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.base.BaseActivity;
import cn.com.brinetec.basictemperature.network.ChangePasswordHelper;
import cn.com.brinetec.basictemperature.network.SuccessFailureHandler;
import cn.com.brinetec.basictemperature.util.CommonUtil;

import java.lang.ref.WeakReference;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Message codes for MyHandler; msg.obj carries the Integer string-resource id passed to the
     * callback.
     */
    private static final int MSG_CHANGE_SUCCESS = 1;
    private static final int MSG_CHANGE_FAILED = 2;

    /**
     * Visibility toggles for the two new-password fields; the first tap shows the text in plain
     * form and sets the flag to true.
     */
    private boolean showNewPassword = false;
    private boolean showNewPasswordRepeat = false;

    private ImageView backButton;
    private TextView titleText;

    private ImageView oldPasswordCheck;
    private ImageView newPasswordCheck;
    private ImageView newPasswordRepeatCheck;

    private EditText oldPassword;
    private EditText newPassword;
    private EditText newPasswordRepeat;
    private ImageView newPasswordShow;
    private ImageView newPasswordRepeatShow;
    private View background;
    private Button finishButton;

    /**
     * Set by the focus listeners and read by the background-tap branch to hide the keyboard for
     * that field and update its icon.
     */
    private EditText currentEditText;
    private ImageView currentCheck;

    private MyHandler mHandler;

    /**
     * A static class holding only a WeakReference, so queued messages do not keep the activity
     * alive; once it is collected, messages are dropped.
     */
    private static class MyHandler extends Handler {

        WeakReference<ChangePasswordActivity> mActivity;

        MyHandler(ChangePasswordActivity changePasswordActivity) {
            mActivity = new WeakReference<ChangePasswordActivity>(changePasswordActivity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            ChangePasswordActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_CHANGE_SUCCESS:
                    // Shows the text for the resource id carried in obj; on success the screen
                    // then closes, while on failure it stays open so the user can retry.
                    theActivity.makeText((Integer) msg.obj);
                    theActivity.finish();
                    break;
                case MSG_CHANGE_FAILED:
                    theActivity.makeText((Integer) msg.obj);
                    break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        init();
    }

    private void init() {

        // Created in onCreate, so the handler binds to the main thread's looper and result
        // messages are handled there, whatever thread runs the callback.
        mHandler = new MyHandler(this);
        oldPassword = findViewById(R.id.old_password);
        newPassword = findViewById(R.id.new_password);
        newPasswordRepeat = findViewById(R.id.new_password_repeat);

        backButton = findViewById(R.id.title_left_button);
        finishButton = findViewById(R.id.button_change_password_confirm);
        backButton.setImageResource(R.drawable.back_arrow_no_line);
        titleText = findViewById(R.id.title_text);

        oldPasswordCheck = findViewById(R.id.old_password_check);
        newPasswordCheck = findViewById(R.id.new_password_check);
        newPasswordRepeatCheck = findViewById(R.id.new_password_repeat_check);

        newPasswordShow = findViewById(R.id.new_password_show);
        newPasswordRepeatShow = findViewById(R.id.new_password_repeat_show);

        background = findViewById(R.id.change_password_bg);

        titleText.setText(R.string.change_password);
        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        background.setOnClickListener(this);
        newPasswordShow.setOnClickListener(this);
        newPasswordRepeatShow.setOnClickListener(this);

        // HideReturnsTransformationMethod only hides line returns, so the old password is shown as
        // plain text.
        oldPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        oldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Because && short-circuits, isPasswordValid and its toasts run only when focus is
                // lost. Gaining focus, or losing it with invalid content, resets the icon and
                // makes this the current field.
                if (!hasFocus && isPasswordValid(oldPassword.getText().toString())) {
                    oldPasswordCheck.setImageResource(R.mipmap.format_check_right);
                } else {
                    currentEditText = oldPassword;
                    oldPasswordCheck.setImageResource(R.mipmap.format_check);
                    currentCheck = oldPasswordCheck;
                }

            }
        });

        newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && isPasswordValid(newPassword.getText().toString())) {
                    newPasswordCheck.setImageResource(R.mipmap.format_check_right);
                } else {
                    currentEditText = newPassword;
                    newPasswordCheck.setImageResource(R.mipmap.format_check);
                    currentCheck = newPasswordCheck;
                }

            }
        });

        newPasswordRepeat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && isPasswordValid(newPasswordRepeat.getText().toString())) {
                    newPasswordRepeatCheck.setImageResource(R.mipmap.format_check_right);
                } else {
                    currentEditText = newPasswordRepeat;
                    newPasswordRepeatCheck.setImageResource(R.mipmap.format_check);
                    currentCheck = newPasswordRepeatCheck;
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_button:
                finish();
                break;
            case R.id.change_password_bg:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                //跳出键盘就收起
                boolean isOpen = imm.isActive(); //isOpen若返回true，则表示输入法打开

                // isActive() with no argument reports whether the input method is active for any
                // view; only then is the keyboard hidden and the current field re-checked.
                if (isOpen) {
                    imm.hideSoftInputFromWindow(currentEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    if (isPasswordValid(currentEditText.getText().toString())) {
                        currentCheck.setImageResource(R.mipmap.format_check_right);
                    }
                }
                // The match check runs on every background tap, even when the keyboard is closed;
                // on a mismatch both new-password icons are reset.
                if (!isSameNewPassword()) {
                    makeText(R.string.not_the_same_password);
                    newPasswordCheck.setImageResource(R.mipmap.format_check);
                    newPasswordRepeatCheck.setImageResource(R.mipmap.format_check);
                }

                break;

            case R.id.new_password_show:
                // Each tap swaps between plain and masked text and flips the flag, so the icon
                // always follows the state shown.
                if (!showNewPassword) {
                    newPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    newPasswordShow.setImageResource(R.mipmap.show_password);
                    showNewPassword = !showNewPassword;
                } else {
                    newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPasswordShow.setImageResource(R.mipmap.hide_password);
                    showNewPassword = !showNewPassword;
                }
                break;
            case R.id.new_password_repeat_show:
                if (!showNewPasswordRepeat) {
                    newPasswordRepeat.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    newPasswordRepeatShow.setImageResource(R.mipmap.show_password);
                    showNewPasswordRepeat = !showNewPasswordRepeat;
                } else {
                    newPasswordRepeat.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPasswordRepeatShow.setImageResource(R.mipmap.hide_password);
                    showNewPasswordRepeat = !showNewPasswordRepeat;
                }
                break;
            case R.id.button_change_password_confirm:
                // Checks run in order and stop at the first failure; for example "abc12" typed in
                // both fields passes the match check and stops at the length check with its toast.
                if (!newPassword.getText().toString().equals(newPasswordRepeat.getText().toString())) {
                    makeText(R.string.not_the_same_password);
                    break;
                }
                if (newPassword.getText().toString().length() < 6) {
                    makeText(R.string.password_length_too_short);
                    break;
                }
                if (!isLetterDigitOrChinese(newPassword.getText().toString())) {
                    makeText(R.string.password_should_with_num_and_char);
                    break;
                }

                // The old password is sent without any local check here; only the new one was
                // validated above.
                String oldPass = oldPassword.getText().toString();
                String newPass = newPassword.getText().toString();
                ChangePasswordHelper.doChangePassword(oldPass, newPass, new SuccessFailureHandler() {
                    @Override
                    public void onSuccess(int msgId) {
                        // Message.obtain takes a pooled message aimed at mHandler, with the
                        // resource id as obj; sendToTarget queues it for handleMessage.
                        Message msg = Message.obtain(mHandler, MSG_CHANGE_SUCCESS, msgId);
                        msg.sendToTarget();
                    }

                    @Override
                    public void onFailure(int msgId) {
                        Message msg = Message.obtain(mHandler, MSG_CHANGE_FAILED, msgId);
                        // A failure leaves the screen open; MyHandler only shows the message.
                        msg.sendToTarget();
                    }
                });

                break;

        }
    }


    /**
     * Exact string comparison, so two empty fields count as the same.
     */
    private boolean isSameNewPassword() {
        return newPassword.getText().toString().equals(newPasswordRepeat.getText().toString());
    }

    /**
     * 判断是否符合Android密码格式
     */
    private boolean isPasswordValid(String password) {
        // Shows a toast for the first failing rule, either empty or shorter than six characters,
        // and returns true for any text of length six or more.
        boolean isEmpty = CommonUtil.isEmpty(password);

        if (isEmpty) {
            makeText(R.string.empty_password);
            return false;
        } else if (password.length() < 6) {
            makeText(R.string.password_length_too_short);
            return false;
        }
        return true;
    }


    /**
     * 验证密码格式，目前对任何输入都返回 true
     */
    public static boolean isLetterDigitOrChinese(String str) {
        return true;
    }
}
