/*
 * Static helpers that set Robolectric's connectivity and Wi-Fi shadows and deliver network
 * broadcasts to an activity. A test calls connect or disconnect before building the activity to
 * fix what the activity sees at start. After that, it changes the shadows and calls send with a
 * broadcast from networkState so the activity notices.
 */
package com.mellario.camerafind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

/**
 * Puts Robolectric's network on or off Wi-Fi and delivers Wi-Fi broadcasts.
 */
class Wifi {
    static void connect(String ssid) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info(NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The SSID is stored as given, so callers add the quotes themselves.
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
    }

    static void disconnect() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static NetworkInfo info(NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    static void send(Activity activity, Intent intent) {
        activity.sendBroadcast(intent);
        // Runs the paused main looper 17 ms forward so that the receiver, and anything it posts
        // within that time, has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    static Intent networkState(NetworkInfo.State state) {
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info(state));
    }
}
