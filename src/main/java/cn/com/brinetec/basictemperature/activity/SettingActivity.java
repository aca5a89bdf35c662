/*
 * Settings menu that sets up its title bar and sends each menu item's click to the matching screen
 * through BaseActivity's startActivity(Class). The common-question entry only shows a
 * not-developed message, and the back arrow finishes the activity.
 */
package cn.com.brinetec.basictemperature.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.base.BaseActivity;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setting);
        ImageView backButton = findViewById(R.id.title_left_button);
        backButton.setImageResource(R.drawable.back_arrow_no_line);
        // The back arrow is the only view that gets this activity as its listener here; onClick
        // handles it together with the menu ids.
        backButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.setting);

    }

    @Override
    public void onClick(View v) {
        // The switch is on view ids; an id not listed here is ignored.
        switch (v.getId()) {
            case R.id.title_left_button:
                finish();
                break;
            case R.id.change_password_activity:
                startActivity(ChangePasswordActivity.class);
                break;
            case R.id.update:
                startActivity(UpdateActivity.class);
                break;
            case R.id.operating_guide:
                startActivity(OperatingGuideActivity.class);
                break;
            case R.id.common_question:
                makeText(R.string.not_develop);
                break;
            case R.id.about_us:
                startActivity(AboutUsActivity.class);
                break;
            case R.id.feed_back:
                startActivity(FeedbackActivity.class);
                break;
        }
    }
}
