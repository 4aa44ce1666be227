/*
 * Checks MainActivity's Wi-Fi tab by setting network state with the Wifi helpers, building the
 * activity with setupActivity and reading views by id. Tests of the opening state set the network
 * before setup. Tests of broadcasts set it after setup and then send. The activity field is
 * assigned in each test and read by text and assertOffered, so those helpers can run only after it
 * is set.
 */
package com.mellario.camerafind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellario.camerafind.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Wi-Fi tab's state on opening and its answer to Wi-Fi broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTabTest {
    private MainActivity activity;

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    /**
     * The off-Wi-Fi look: the details are hidden, the open-Wi-Fi prompt shows the given text, and
     * the probe image is disabled and tinted by a colour filter.
     */
    private void assertOffered(String openWifi) {
        assertEquals(View.GONE, activity.findViewById(R.id.wifiInfoLayout).getVisibility());
        assertEquals(View.VISIBLE, text(R.id.openWifiText).getVisibility());
        assertEquals(openWifi, text(R.id.openWifiText).getText().toString());
        ImageView probe = (ImageView) activity.findViewById(R.id.startProbeImage);
        assertFalse(probe.isEnabled());
        assertNotNull(probe.getDrawable().getColorFilter());
    }

    @Test
    public void onWifiShowsNetworkName() {
        // The SSID is quoted, as the system reports one; the name view must show it without the
        // quotes.
        Wifi.connect("\"Office\"");
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiInfoLayout).getVisibility());
        assertEquals(View.GONE, text(R.id.openWifiText).getVisibility());
        assertEquals("Office", text(R.id.wifiName).getText().toString());
        assertTrue(activity.findViewById(R.id.startProbeImage).isEnabled());
    }

    @Test
    public void offWifiOffersOpenWifiAndDisablesProbe() {
        Wifi.disconnect();
        activity = Robolectric.setupActivity(MainActivity.class);
        assertOffered("打开Wi-Fi");
    }

    @Test
    public void connectedBroadcastShowsNameOrAsksForLocation() {
        Wifi.disconnect();
        activity = Robolectric.setupActivity(MainActivity.class);
        Wifi.connect("\"Home\"");
        Wifi.send(activity, Wifi.networkState(NetworkInfo.State.CONNECTED));
        assertEquals("Home", text(R.id.wifiName).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifiInfoLayout).getVisibility());
        assertTrue(activity.findViewById(R.id.startProbeImage).isEnabled());

        // Without location permission the system hides the name: the permission is asked for.
        Wifi.connect("<unknown ssid>");
        Wifi.send(activity, Wifi.networkState(NetworkInfo.State.CONNECTED));
        // The permission request must carry code 1000, and the name view keeps the last real name
        // rather than showing the placeholder.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Home", text(R.id.wifiName).getText().toString());
    }

    @Test
    public void wifiTurnedOffOffersOpenWifi() {
        Wifi.connect("\"Office\"");
        activity = Robolectric.setupActivity(MainActivity.class);
        // Only the broadcast changes here; the connectivity shadow still holds the connected
        // Office network from before setup.
        Wifi.send(activity, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertOffered("打开Wi-Fi");
    }
}
