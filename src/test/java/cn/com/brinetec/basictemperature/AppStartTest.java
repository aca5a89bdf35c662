/*
 * Checks that the launcher intent declared for the package opens LoginActivity, and that the login
 * screen shows its account and password fields, the save-password box, the login button and five
 * other entry points. It then draws the whole window into a bitmap and writes it as
 * target/launcher.png. Native graphics mode is set so that drawing produces real pixels rather
 * than an empty image.
 */
package cn.com.brinetec.basictemperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;


import cn.com.brinetec.basictemperature.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J1: the launcher opens the login screen. This is also how the app is started in its host: it
 * saves a screenshot of the screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        TestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved from the app's manifest, so this fails if another activity
        // becomes the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        // Builds the screen with the launch intent itself, as the launcher would start it.
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(login.findViewById(R.id.login_account) instanceof EditText);
        assertTrue(login.findViewById(R.id.login_password) instanceof EditText);
        assertTrue(login.findViewById(R.id.login_save_password) instanceof CheckBox);
        assertEquals("登录", ((Button) login.findViewById(R.id.login_login)).getText().toString());
        // Each of these must be visible; a hidden login option fails the test and names no
        // particular view.
        for (int id : new int[]{R.id.login_register, R.id.login_forget_password, R.id.login_local_mode, R.id.login_qq, R.id.login_wechat}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }

        View screen = login.getWindow().getDecorView();
        // The decor view has its laid-out size after setup(); a full ARGB_8888 bitmap of that size
        // receives the drawing.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, so a missing target directory makes the
        // stream throw and fails the test; PNG is lossless, so quality 100 changes nothing.
        try (FileOutputStream out = new FileOutputStream(new File("target/launcher.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
