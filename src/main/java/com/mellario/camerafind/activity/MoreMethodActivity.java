/*
 * Holds no logic of its own: it only inflates a fixed layout, and SettingsTest reaches it through
 * MainActivity's lookWayText view.
 */
package com.mellario.camerafind.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.mellario.camerafind.R;

/**
 * Other ways to find hidden cameras, as text.
 */
public class MoreMethodActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_method);
    }
}
