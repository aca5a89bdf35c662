package cn.com.brinetec.basictemperature.base;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

/**
 * Base of the app's screens: short messages and starting a screen by its class.
 */
public class BaseActivity extends Activity {

    public void makeText(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

    public void makeText(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void startActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }
}
