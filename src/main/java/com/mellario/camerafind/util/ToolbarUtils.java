/*
 * Two status-bar helpers for activities: one reads the bar's height from the platform's dimension
 * resource, the other lets content draw beneath the bar and colours it.
 */
package com.mellario.camerafind.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ToolbarUtils {
    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns zero when the platform has no such resource, so callers can add the result as
        // padding without a check.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Lays the screen out under the status bar and gives the bar the colour; a transparent one
     * lets the camera preview show through.
     */
    public static void setStatusBar(Activity activity, int color) {
        Window window = activity.getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor only takes effect once FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, which
        // is why the flag is added first.
        window.setStatusBarColor(color);
    }
}
