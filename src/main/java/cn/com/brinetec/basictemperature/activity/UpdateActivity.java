/*
 * Update screen that reuses the about-app layout with an update title and a back arrow that
 * finishes the activity, and registers itself with ActivityManager. The two public methods that
 * take a View fit click-handler binding, and each only shows a fixed message saying the feature is
 * not yet available.
 */
package cn.com.brinetec.basictemperature.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.R;
import cn.com.brinetec.basictemperature.base.BaseActivity;
import cn.com.brinetec.basictemperature.util.ActivityManager;

public class UpdateActivity extends BaseActivity{
    private TextView titleText;
    private ImageView returnButton;

    public void upgradeFirmware(View v) {
        makeText("该功能暂未开放，敬请期待");
    }

    public void upgradeApp(View v) {
        makeText("该功能暂未开放，敬请期待");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is the about-app one, so any views the two update methods are bound to must
        // come from it.
        this.setContentView(R.layout.activity_about_app);
        titleText = findViewById(R.id.title_text);
        returnButton = findViewById(R.id.title_left_button);
        titleText.setText(R.string.update);
        returnButton.setImageResource(R.drawable.back_arrow_no_line);

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ActivityManager.getInstance().addActivity(this);
    }
}
