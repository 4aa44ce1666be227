/*
 * Binds one switch to the keep_wake preference through Common: the switch starts from the stored
 * value and each toggle writes the new value straight back, with no separate save step.
 */
package com.mellario.camerafind.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;

import com.mellario.camerafind.R;
import com.mellario.camerafind.util.Common;

/**
 * The settings page. Its one setting, keep_wake, keeps the screen on while the camera tab shows
 * readings.
 */
public class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Common keeps nothing per instance beyond the static context that App set, so a fresh
        // instance reads the same preferences as any other.
        final Common common = new Common();
        CompoundButton keepWake = (CompoundButton) findViewById(R.id.keepWakeSwitch);
        // The stored value is set before the listener is attached, so loading it does not trigger
        // a redundant write.
        keepWake.setChecked(common.readSharedPreferencesByBool("keep_wake"));
        keepWake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                common.writeSharedPreferencesByBool("keep_wake", isChecked);
            }
        });
    }
}
