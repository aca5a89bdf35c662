/*
 * Login screen that fills in the account from this activity's private preferences, and fills in
 * the password too when the save box was ticked; extras from a starting intent override both. A
 * server login goes through LoginHelper, whose callbacks post to LoginMsgHandler. On success the
 * handler saves the entered account, the save-password choice and the server's last token, then
 * opens MainActivity with a flag telling whether the account matches the one saved before. On
 * failure it drops any saved password. Local mode switches ServerHelper to local, logs in as the
 * local user and opens MainActivity without saving anything.
 */
package cn.com.brinetec.basictemperature.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.base.BaseActivity;
import cn.com.brinetec.basictemperature.network.LoginHelper;
import cn.com.brinetec.basictemperature.network.ServerHelper;
import cn.com.brinetec.basictemperature.network.SuccessFailureHandler;
import cn.com.brinetec.basictemperature.util.ActivityManager;
import cn.com.brinetec.basictemperature.util.CommonUtil;

import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Keys into this activity's private preferences. KEY_TOKEN is written to the default shared
     * preferences instead, and KEY_SAME_ACCOUNT names the intent extra passed to MainActivity.
     */
    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_SAVE_PASSWORD = "save_password";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_SAME_ACCOUNT = "SameAccount";
    /**
     * Static; saveLoginInfo sets it just before the success handler puts it into the MainActivity
     * intent, and it keeps its last value across instances.
     */
    private static boolean SAME_ACCOUNT;

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Message.what values. For success and failure, obj is the boxed string resource id from the
     * helper; the local case ignores obj and shows its own string.
     */
    private static final int MSG_LOGIN_SUCCESS = 0;
    private static final int MSG_LOGIN_FAIL = 1;
    private static final int MSG_LOGIN_LOCAL = 2;

    private ImageView loginWX;
    private CheckBox savePasswordBox;
    private EditText accountText;
    private EditText passwordText;
    private boolean isSavePassword;
    /**
     * Comes from getPreferences, so the file is private to this activity class. The single editor
     * below is reused for every write and committed in saveLoginInfo and clearLoginInfo.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ProgressDialog progressDialog;
    private Handler handler;

    private Tencent tencent;
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new LoginMsgHandler(this);
        setContentView(R.layout.activity_login);
        sharedPreferences = getPreferences(MODE_PRIVATE);
        editor = sharedPreferences.edit();
        savePasswordBox = findViewById(R.id.login_save_password);
        // isSavePassword follows the box as it changes, so saveLoginInfo uses the box state at the
        // moment of login.
        savePasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSavePassword = isChecked;
            }
        });
        accountText = findViewById(R.id.login_account);
        passwordText = findViewById(R.id.login_password);
        // setCompoundDrawables draws with the drawable's existing bounds, which getLeftDrawable
        // sets; without bounds the icon would not be sized.
        accountText.setCompoundDrawables(getLeftDrawable(R.drawable.account), null, null, null);
        passwordText.setCompoundDrawables(getLeftDrawable(R.drawable.password), null, null, null);

        loginWX = findViewById(R.id.login_wechat);

        loginWX.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);

        // Saved values are read first so that the extras from the starting intent, applied below,
        // override them.
        readLoginInfo();
        // Each new login screen starts in server mode; within this class, only loginLocal turns
        // local mode on.
        ServerHelper.setLocalMode(false);
        // RegisterActivity hands on the account and password it registered.
        Intent intent = getIntent();
        if (intent.hasExtra("account") && intent.hasExtra("password")) {
            accountText.setText(intent.getStringExtra("account"));
            passwordText.setText(intent.getStringExtra("password"));
        }
        // This instance is added to the manager only after am.finish() has run.
        ActivityManager am = ActivityManager.getInstance();
        am.finish();
        am.addActivity(this);
        Log.e("test", "------------------------------------------------------------");
    }

    /**
     * Dispatches by view id. The WeChat and QQ ids only show the not-developed message.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_login:
                login();
                break;
            case R.id.login_forget_password:
                forgetPassword();
                break;
            case R.id.login_register:
                register();
                break;
            case R.id.login_wechat:
                makeText(R.string.not_develop);
                break;
            case R.id.login_qq:
                makeText(R.string.not_develop);
                break;
            case R.id.login_local_mode:
                loginLocal();
        }
    }

    /**
     * Local mode is switched on before doLogin, which gets the local user name from resources and
     * an empty password. No progress dialog is shown. Success goes to MSG_LOGIN_LOCAL, which skips
     * saving login info. Failure takes the normal failure path, which also clears any saved
     * password.
     */
    private void loginLocal() {
        ServerHelper.setLocalMode(true);
        LoginHelper.doLogin(getString(R.string.local_user), "", new SuccessFailureHandler() {
            @Override
            public void onSuccess(int loginMsgId) {
                Message msg = Message.obtain(handler, MSG_LOGIN_LOCAL, loginMsgId);
                msg.sendToTarget();
            }

            @Override
            public void onFailure(int failMsgId) {
                Message msg = Message.obtain(handler, MSG_LOGIN_FAIL, failMsgId);
                msg.sendToTarget();
            }
        });
    }

    /**
     * Static with a weak reference, so a login reply that arrives after the activity is gone is
     * dropped instead of keeping it in memory.
     */
    private static class LoginMsgHandler extends Handler {
        WeakReference<LoginActivity> context;

        private LoginMsgHandler(LoginActivity context) {
            this.context = new WeakReference<>(context);
        }


        @Override
        public void handleMessage(Message msg) {
            final LoginActivity loginActivity = context.get();
            if (loginActivity != null) {
                switch (msg.what) {
                    // saveLoginInfo must run before the intent is built, because it sets
                    // SAME_ACCOUNT, which goes into the extra.
                    case MSG_LOGIN_SUCCESS: {
                        loginActivity.progressDialog.dismiss();
                        loginActivity.makeText((Integer) msg.obj);//显示消息
                        loginActivity.saveLoginInfo();//保存信息
                        Intent intent = new Intent(loginActivity,MainActivity.class);
                        intent.putExtra(KEY_SAME_ACCOUNT,SAME_ACCOUNT);
                        loginActivity.startActivity(intent);
                        break;
                    }
                    // Clears a saved password on any failure, so a stored password that no longer
                    // works is not filled in next time; the account is kept.
                    case MSG_LOGIN_FAIL: {
                        loginActivity.progressDialog.dismiss();
                        loginActivity.clearLoginInfo();
                        loginActivity.makeText((Integer) msg.obj);
                        break;
                    }
                    case MSG_LOGIN_LOCAL:
                        loginActivity.makeText(R.string.local_login_success);
                        loginActivity.loginToMainActivity();
                        break;
                }
            }
        }
    }

    /**
     * An empty account is checked before an empty password, so only one prompt shows. The dialog
     * is not cancelable, so it stays until the handler dismisses it on success or failure.
     */
    private void login() {
        String account = accountText.getText().toString();
        String password = passwordText.getText().toString();
        if (CommonUtil.isEmpty(account)) {
            makeText(R.string.please_input_account);
            return;
        }
        if (CommonUtil.isEmpty(password)) {
            makeText(R.string.please_input_password);
            return;
        }
        progressDialog.setMessage("正在登陆");
        progressDialog.setCancelable(false);
        progressDialog.show();
        LoginHelper.doLogin(account, password, new SuccessFailureHandler() {
            @Override
            public void onSuccess(int loginMsgId) {
                Message msg = Message.obtain(handler, MSG_LOGIN_SUCCESS, loginMsgId);
                msg.sendToTarget();
            }

            @Override
            public void onFailure(int failMsgId) {
                Log.e(TAG, "onFailure: " + getString(failMsgId));
                Message msg = Message.obtain(handler, MSG_LOGIN_FAIL, failMsgId);
                msg.sendToTarget();
            }
        });
    }


    private void register() {
        startActivity(new Intent(this, RegisterActivity.class));
    }

    private void forgetPassword() {
        startActivity(new Intent(this, ForgetPasswordActivity.class));
    }

    private void readProvision() {
        CommonUtil.showProvisionDialog(this);
    }

    private void loginQQ() {
        // On completion the response JSON sets the token and openid on the Tencent instance before
        // user info is fetched, because updateQQUserInfo only proceeds with a valid session.
        tencent.login(this, "all", new IUiListener() {
            @Override
            public void onComplete(Object o) {
                progressDialog.setTitle("正在获取用户信息");
                progressDialog.setMessage("请稍候...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                initOpenidAndToken((JSONObject) o);
                updateQQUserInfo();
                Log.e("test", "onComplete: success");
            }

            @Override
            public void onError(UiError uiError) {
                Log.e("test", "onComplete: error");
            }

            @Override
            public void onCancel() {
                Log.e("test", "onComplete: cancel");
            }
        });
    }

    private void loginWeChat() {
        // Requests the user-info scope. The state value travels with the request and comes back
        // with WeChat's result.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        wxApi.sendReq(req);
    }

    /**
     * The password is filled in only when the saved flag is true; clearLoginInfo and an unticked
     * save reset that flag.
     */
    private void readLoginInfo() {
        accountText.setText(sharedPreferences.getString(KEY_ACCOUNT, ""));
        isSavePassword = sharedPreferences.getBoolean(KEY_SAVE_PASSWORD, false);
        savePasswordBox.setChecked(isSavePassword);
        if (isSavePassword) {
            passwordText.setText(sharedPreferences.getString(KEY_PASSWORD, ""));
        }
    }

    /**
     * All three fields must be present and non-empty. A missing key throws JSONException, which is
     * printed, and the Tencent instance is left unchanged.
     */
    private void initOpenidAndToken(JSONObject o) {
        try {
            String token = o.getString("access_token");
            String expires = o.getString("expires_in");
            String openId = o.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                tencent.setAccessToken(token, expires);
                tencent.setOpenId(openId);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only with a valid session. Each of the three callbacks dismisses the dialog shown in
     * loginQQ; the returned user info is only parsed and printed.
     */
    private void updateQQUserInfo() {
        if (null != tencent && tencent.isSessionValid()) {
            final UserInfo userInfo = new UserInfo(LoginActivity.this,
                    tencent.getQQToken());
            userInfo.getUserInfo(new IUiListener() {
                @Override
                public void onComplete(Object o) {
                    progressDialog.dismiss();
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(o.toString());
                        System.out.println(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(UiError uiError) {
                    progressDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Writes only when a password was saved: the flag goes false and the password is blanked,
     * while the account is kept.
     */
    private void clearLoginInfo() {
        boolean isNowSavePassword = sharedPreferences.getBoolean(KEY_SAVE_PASSWORD, false);
        if (isNowSavePassword) {
            editor.putBoolean(KEY_SAVE_PASSWORD, false);
            editor.putString(KEY_PASSWORD, "");
            editor.commit();
        }
    }

    /**
     * Compares against the stored account before overwriting it. For example, with "a" stored,
     * typing "a" sets SAME_ACCOUNT true and typing "b" sets it false. With the box unticked, the
     * old password entry stays but the flag is stored false, so readLoginInfo will not fill it in.
     */
    private void saveLoginInfo() {
        String account = accountText.getText().toString();
        String password = passwordText.getText().toString();
        if (account.equals(sharedPreferences.getString(KEY_ACCOUNT, ""))) {
            SAME_ACCOUNT = true;
        }else{
            SAME_ACCOUNT = false;
        }
        editor.putString(KEY_ACCOUNT, account);
        if (isSavePassword) {
            editor.putString(KEY_PASSWORD, password);
        }
        editor.putBoolean(KEY_SAVE_PASSWORD, isSavePassword);
        // The token goes to the default shared preferences, which any part of the app can read,
        // and only when it is non-null and non-empty; an empty token leaves any earlier one in
        // place.
        if (ServerHelper.getLastLoginToken() != null && !ServerHelper.getLastLoginToken().equals("")) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor tokenEditor = sp.edit();
            tokenEditor.putString(KEY_TOKEN, ServerHelper.getLastLoginToken());
            tokenEditor.commit();
        }
        editor.commit();
    }

    private void loadUserInfo() {

    }

    /**
     * Opens MainActivity without the same-account extra, unlike the server login path.
     */
    private void loginToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
    }


    /**
     * Sets the bounds to 13 by 17 dp, converted to pixels with CommonUtil.dip2px.
     */
    private Drawable getLeftDrawable(int resource) {
        Drawable drawable = getResources().getDrawable(resource);
        drawable.setBounds(0, 0, CommonUtil.dip2px(this, 13), CommonUtil.dip2px(this, 17));
        return drawable;
    }
}
