/*
 * Stand-in for the permission helper of the com.lafonapps.common library, which no registry
 * serves.
 */
package com.lafonapps.common.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.lafonapps.common.interfaces.PermissonCheckResultListener;

public class PermissionUtil {
    /**
     * Calls back checkResult(true, requestCode) at once when the permission is held; otherwise
     * asks for it through the system's permission request (only from Android 6 on, where a
     * permission can be missing; the request code may use more than 8 bits).
     */
    public static void checkAndRequestPermissions(Activity activity, String permission, int requestCode,
                                                  PermissonCheckResultListener listener, boolean showRationale) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.checkResult(true, requestCode);
        } else {
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }
}
