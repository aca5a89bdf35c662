package cn.com.brinetec.basictemperature.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.brinetec.basictemperature.R;

/**
 * About screen: the activity_about_app layout that the update screen shares, with its own title.
 */
public class AboutUsActivity extends UpdateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.about_us);
    }
}
