/*
 * Taps MainActivity's views and checks which activity or action each one starts, read back from
 * the shadow's queue of started intents. One more check confirms that the settings switch stores
 * keep_wake through Common.
 */
package com.mellario.camerafind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import com.mellario.camerafind.activity.MainActivity;
import com.mellario.camerafind.activity.MoreMethodActivity;
import com.mellario.camerafind.activity.SettingActivity;
import com.mellario.camerafind.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings page, the more-methods page (查看方法) and opening Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static Intent tapAndGetStarted(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // The latest queued intent is returned and consumed, or null when the tap started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingLayoutOpensSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Class names are compared because the intent's component names the target by its class.
        assertEquals(SettingActivity.class.getName(), tapAndGetStarted(activity, R.id.settingLayout).getComponent().getClassName());
    }

    @Test
    public void switchStoresKeepWake() {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        // performClick toggles the switch from the stored default of false, and the change
        // listener writes true.
        settings.findViewById(R.id.keepWakeSwitch).performClick();
        // Reading through a fresh Common shows that the value reached the shared preferences and
        // did not only stay in the activity.
        assertTrue(new Common().readSharedPreferencesByBool("keep_wake"));
    }

    @Test
    public void lookWayOpensMoreMethods() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent started = tapAndGetStarted(activity, R.id.lookWayText);
        assertEquals(MoreMethodActivity.class.getName(), started.getComponent().getClassName());
        // Builds the page from the very intent MainActivity sent, so the check passes if that
        // page's layout inflates.
        Robolectric.buildActivity(MoreMethodActivity.class, started).setup();
    }

    @Test
    public void openWifiTurnsRadioOnAndOpensWifiSettings() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The radio is off and disconnected before MainActivity is built, so the activity starts
        // in its no-Wi-Fi state.
        wifi.setWifiEnabled(false);
        Wifi.disconnect();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, tapAndGetStarted(activity, R.id.openWifiText).getAction());
        // Besides opening Wi-Fi settings, the tap switches the radio back on.
        assertTrue(wifi.isWifiEnabled());
        // While disconnected, the name view shows a connect prompt in place of an SSID.
        assertEquals("连接Wi-Fi", ((TextView) activity.findViewById(R.id.wifiName)).getText().toString());
    }
}
