/*
 * Colours the status bar through window flags; the light-mode variant calls the plain colour
 * method first and then asks for dark icons.
 */
package org.privevio.lib.flyn;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 说明：状态栏着色
 */
public class Eyes {

    /**
     * Paints the status bar in the given colour (a colour value, not a resource id).
     */
    public static void setStatusBarColor(Activity activity, int statusColor) {
        Window window = activity.getWindow();
        // Translucent status has to be cleared and system bar background drawing enabled,
        // otherwise setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusColor);
    }

    /**
     * A light status bar: the given colour with dark icons where the system allows it.
     */
    public static void setStatusBarLightMode(Activity activity, int color) {
        setStatusBarColor(activity, color);
        // The light-icon flag exists from API 23; below that the icons stay light, which can be
        // hard to read on a pale colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            // OR-ing keeps the system UI flags already set on the decor view.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
