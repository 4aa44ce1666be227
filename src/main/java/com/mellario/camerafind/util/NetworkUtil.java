/*
 * Static helpers that query system services about the current connection; nothing is cached, so
 * each call reflects the state at that moment.
 */
package com.mellario.camerafind.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {
    public enum NetType {
        NONE, WIFI, MOBILE
    }

    /**
     * The kind of the active network: WIFI when it is Wi-Fi, NONE when none is connected.
     */
    public static NetType getAPNType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetType.NONE;
        }
        // Every connected type other than Wi-Fi, not only cellular, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetType.WIFI : NetType.MOBILE;
    }

    /**
     * The connected network's SSID without its quotes. Without location permission the system
     * gives "<unknown ssid>".
     */
    public static String getWIFISSID(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Every double quote is removed, not only the outer pair, so an SSID that itself contains
        // a quote loses it as well.
        return wifiManager.getConnectionInfo().getSSID().replace("\"", "");
    }
}
