package com.facebook.internal.app.hd.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The launcher, also opened by the download notifications. It shows the app's name.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(com.hzn.lib.R.string.app_name);
        setContentView(textView);
    }
}
