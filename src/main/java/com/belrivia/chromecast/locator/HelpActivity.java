package com.belrivia.chromecast.locator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the help text, opened from StatusActivity's Help item.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
