/*
 * Drives the sign-in, registration, password reset, password change and feedback screens through
 * their buttons under Robolectric. TestSupport's server is started and the app state reset before
 * each test. Each test types into the fields, clicks, then checks the outcome through the latest
 * toast, the next started activity, whether the screen is finishing, and the stored preferences.
 * Outcomes that wait on a server reply are polled with waitFor; checks a screen makes before any
 * request are asserted right after the click. TestSupport also creates accounts and confirms final
 * passwords by signing in.
 */
package cn.com.brinetec.basictemperature;

import static cn.com.brinetec.basictemperature.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.com.brinetec.basictemperature.activity.ChangePasswordActivity;
import cn.com.brinetec.basictemperature.activity.FeedbackActivity;
import cn.com.brinetec.basictemperature.activity.ForgetPasswordActivity;
import cn.com.brinetec.basictemperature.activity.LoginActivity;
import cn.com.brinetec.basictemperature.activity.MainActivity;
import cn.com.brinetec.basictemperature.activity.RegisterActivity;
import cn.com.brinetec.basictemperature.view.WebViewDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * J2 to J8: the screens that talk to the server, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Used to resolve string resources and to read the default preferences where the token is
     * written.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so tests that stop the server still start with one running.
        TestSupport.startServer();
        TestSupport.resetAppState();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void assertToast(int stringId) {
        // Only the latest toast is compared, so each assertion sees the most recent message.
        assertEquals(context.getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    private static Intent waitForStart(Activity activity, Class<?> started) throws InterruptedException {
        // Polls because the start follows a server reply; peek leaves the intent in place, and
        // getNext then consumes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Compares class names, which are what the intent's component holds.
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private LoginActivity signInOnScreen(String account, String password, boolean savePassword) {
        // setup() takes the screen through create, start and resume before the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_account, account);
        type(login, R.id.login_password, password);
        ((CheckBox) login.findViewById(R.id.login_save_password)).setChecked(savePassword);
        login.findViewById(R.id.login_login).performClick();
        return login;
    }

    @Test
    public void signInSavesAccountPasswordChoiceAndTokenThenOpensMain() throws Exception {
        String account = TestSupport.newAccount();
        TestSupport.signUp(account, "secret1");

        LoginActivity login = signInOnScreen(account, "secret1", true);
        waitForStart(login, MainActivity.class);
        assertToast(R.string.login_success);
        // The account, password and checkbox choice go to the screen's own preferences; the token
        // goes to the default preferences.
        SharedPreferences saved = login.getPreferences(Context.MODE_PRIVATE);
        assertEquals(account, saved.getString(LoginActivity.KEY_ACCOUNT, null));
        assertEquals("secret1", saved.getString(LoginActivity.KEY_PASSWORD, null));
        assertTrue(saved.getBoolean(LoginActivity.KEY_SAVE_PASSWORD, false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getString(LoginActivity.KEY_TOKEN, "").isEmpty());
    }

    @Test
    public void wrongPasswordShowsItsMessageAndClearsTheSavedPassword() throws Exception {
        String account = TestSupport.newAccount();
        TestSupport.signUp(account, "secret1");
        // Activity.getPreferences names its file after the class name without the app package,
        // here activity.LoginActivity, so this seeds the file the screen reads on creation.
        context.getSharedPreferences("activity.LoginActivity", Context.MODE_PRIVATE).edit()
                .putBoolean(LoginActivity.KEY_SAVE_PASSWORD, true).putString(LoginActivity.KEY_PASSWORD, "wrong1").commit();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The seeded password is already in the field, so only the account is typed.
        assertEquals("wrong1", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
        type(login, R.id.login_account, account);
        login.findViewById(R.id.login_login).performClick();
        waitFor(() -> context.getString(R.string.wrong_password).equals(ShadowToast.getTextOfLatestToast()));
        SharedPreferences saved = login.getPreferences(Context.MODE_PRIVATE);
        // A wrong password turns off the saved choice and empties the saved password.
        assertFalse(saved.getBoolean(LoginActivity.KEY_SAVE_PASSWORD, true));
        assertEquals("", saved.getString(LoginActivity.KEY_PASSWORD, null));
        // A failed sign-in opens no screen.
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void unregisteredAccountGivesTheSignInFailure() throws Exception {
        LoginActivity login = signInOnScreen(TestSupport.newAccount(), "secret1", false);
        // An unknown account gets login_fail, not wrong_password.
        waitFor(() -> context.getString(R.string.login_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        // Empty fields are refused at once, so no waitFor is needed.
        LoginActivity login = signInOnScreen("", "secret1", false);
        assertToast(R.string.please_input_account);
        // A second screen, for the empty password; only the first screen's start queue is checked
        // below.
        signInOnScreen("13900000000", "", false);
        assertToast(R.string.please_input_password);
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void serverNotRunningGivesTheNetworkErrorMessage() throws Exception {
        // With the server stopped, the failed request shows network_error.
        TestSupport.stopServer();
        signInOnScreen("13900000000", "secret1", false);
        waitFor(() -> context.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void localModeOpensTheMainScreenWithoutTheServer() throws Exception {
        // Local mode opens the main screen even with the server stopped.
        TestSupport.stopServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_local_mode).performClick();
        waitForStart(login, MainActivity.class);
        // local_login_success is shown instead of login_success.
        assertToast(R.string.local_login_success);
    }

    @Test
    public void registerWithTheCodeItRequestedThenLoginOpens() throws Exception {
        String account = TestSupport.newAccount();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.register_account, account);
        Button codeButton = register.findViewById(R.id.register_captcha_button);
        codeButton.performClick();
        // The button is disabled as soon as it is clicked, before any reply.
        assertFalse(codeButton.isEnabled());
        waitFor(() -> context.getString(R.string.get_verification_success).equals(ShadowToast.getTextOfLatestToast()));
        // Advancing the main looper's clock by two seconds lets the countdown update the button
        // label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(codeButton.getText().toString().endsWith("秒后重新获取"));

        // The code is the one TestSupport.codeFor reports for this account.
        type(register, R.id.register_captcha_text, TestSupport.codeFor(account));
        type(register, R.id.register_password, "secret1");
        type(register, R.id.register_password_repeat, "secret1");
        ((CheckBox) register.findViewById(R.id.register_provision_check)).setChecked(true);
        register.findViewById(R.id.register_done).performClick();
        Intent opened = waitForStart(register, LoginActivity.class);
        assertToast(R.string.register_success);
        // Starting the login screen with the intent from registration fills in both fields.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened).setup().get();
        assertEquals(account, ((EditText) login.findViewById(R.id.login_account)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
        // Signing in through TestSupport with the new credentials is the final check.
        TestSupport.signIn(account, "secret1");
    }

    @Test
    public void registerChecksTheFormAndTheServerAnswers() throws Exception {
        String taken = TestSupport.newAccount();
        TestSupport.signUp(taken, "secret1");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The checks run in a fixed order: mismatched passwords are caught first, even with an
        // empty account.
        type(register, R.id.register_password, "secret1");
        type(register, R.id.register_password_repeat, "secret2");
        register.findViewById(R.id.register_done).performClick();
        assertToast(R.string.different_password);

        type(register, R.id.register_password_repeat, "secret1");
        register.findViewById(R.id.register_done).performClick();
        assertToast(R.string.empty_account);

        type(register, R.id.register_account, taken);
        // With the account and code filled, the unticked terms box is the next refusal.
        type(register, R.id.register_captcha_text, "000000");
        register.findViewById(R.id.register_done).performClick();
        assertToast(R.string.read_provision);

        ((CheckBox) register.findViewById(R.id.register_provision_check)).setChecked(true);
        register.findViewById(R.id.register_done).performClick();
        // A taken account is refused by the server even though the code is also wrong.
        waitFor(() -> context.getString(R.string.account_occupied).equals(ShadowToast.getTextOfLatestToast()));

        type(register, R.id.register_account, TestSupport.newAccount());
        register.findViewById(R.id.register_done).performClick();
        // A fresh account gets past that check, and the made-up code is then rejected.
        waitFor(() -> context.getString(R.string.wrong_verification).equals(ShadowToast.getTextOfLatestToast()));
        // None of these refusals opens a screen.
        assertEquals(null, shadowOf(register).peekNextStartedActivity());
    }

    @Test
    public void termsOpenInADialog() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.register_provision).performClick();
        // The latest dialog is the WebViewDialog, whose content view holds the WebView as its
        // first child.
        WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup content = dialog.findViewById(android.R.id.content);
        WebView page = (WebView) content.getChildAt(0);
        // The loaded page is the provision_url string.
        assertEquals(context.getString(R.string.provision_url), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void forgottenPasswordIsReplacedWithANewCode() throws Exception {
        String account = TestSupport.newAccount();
        TestSupport.signUp(account, "secret1");
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(forget, R.id.register_account, account);
        forget.findViewById(R.id.register_captcha_button).performClick();
        waitFor(() -> context.getString(R.string.get_verification_success).equals(ShadowToast.getTextOfLatestToast()));

        type(forget, R.id.register_captcha_text, TestSupport.codeFor(account));
        type(forget, R.id.register_password, "newpass1");
        type(forget, R.id.register_password_repeat, "newpass1");
        forget.findViewById(R.id.register_done).performClick();
        // Success closes the screen, which is the signal this waits for.
        waitFor(forget::isFinishing);
        assertToast(R.string.alter_success);
        // Signing in with the new password confirms that the server stored it.
        TestSupport.signIn(account, "newpass1");
    }

    private static void changePassword(Activity change, String oldPassword, String newPassword, String repeat) {
        type(change, R.id.old_password, oldPassword);
        type(change, R.id.new_password, newPassword);
        type(change, R.id.new_password_repeat, repeat);
        change.findViewById(R.id.button_change_password_confirm).performClick();
    }

    @Test
    public void changePasswordAfterSignIn() throws Exception {
        // signedInAccount sets up an account with the given password before the screen is built.
        String account = TestSupport.signedInAccount("secret1");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        changePassword(change, "secret1", "better1", "better1");
        waitFor(change::isFinishing);
        assertToast(R.string.change_success);
        TestSupport.signIn(account, "better1");
    }

    @Test
    public void changePasswordChecksAndEyeToggles() throws Exception {
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // A mismatch is refused before the empty old password is looked at.
        changePassword(change, "", "better1", "better2");
        assertToast(R.string.not_the_same_password);
        // Three characters is refused as too short, still without any request.
        changePassword(change, "", "abc", "abc");
        assertToast(R.string.password_length_too_short);

        EditText newPassword = change.findViewById(R.id.new_password);
        // Each click on the eye switches between plain and hidden text.
        change.findViewById(R.id.new_password_show).performClick();
        assertFalse(newPassword.getTransformationMethod() instanceof PasswordTransformationMethod);
        change.findViewById(R.id.new_password_show).performClick();
        assertTrue(newPassword.getTransformationMethod() instanceof PasswordTransformationMethod);

        // an old password the server does not hold
        TestSupport.signedInAccount("secret1");
        // An old password that does not match is answered with old_password_wrong, and the screen
        // stays open.
        changePassword(change, "notmine", "better1", "better1");
        waitFor(() -> context.getString(R.string.old_password_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
    }

    @Test
    public void feedbackNeedsTextThenThanksAndCloses() throws Exception {
        TestSupport.signedInAccount("secret1");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.button_submit).performClick();
        // These toasts are literal strings, not resources.
        assertEquals("请提出您的建议哦", ShadowToast.getTextOfLatestToast());

        type(feedback, R.id.feedback_edit_text, "曲线很清楚");
        feedback.findViewById(R.id.button_submit).performClick();
        waitFor(feedback::isFinishing);
        // Success shows the thanks and closes the screen.
        assertEquals("感谢您的意见!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackWithAnInvalidTokenFails() throws Exception {
        // Nothing is signed in here after resetAppState, so the submit ends in the busy message
        // and the screen stays open.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        type(feedback, R.id.feedback_edit_text, "text");
        feedback.findViewById(R.id.button_submit).performClick();
        waitFor(() -> "网络繁忙,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feedback.isFinishing());
    }
}
