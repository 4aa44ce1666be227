/*
 * Takes a device's name, IP and MAC and writes them as one info line under the tag TDEvent; the
 * context argument is unused.
 */
package com.mellario.camerafind.util;

import android.content.Context;
import android.util.Log;

/**
 * The app's analytics event for each device looked up. No analytics service exists here, so this
 * stand-in writes the event to the log.
 */
public class TDEvent {
    public static void deiveInfo(Context context, String name, String ip, String mac) {
        Log.i("TDEvent", "deiveInfo: " + name + " " + ip + " " + mac);
    }
}
