/*
 * Records the default display's width and height in public static fields when the application is
 * created, so they can be read without a Context.
 */
package org.privevio.lib.base;

import android.app.Application;
import android.content.Context;
import android.view.WindowManager;

public class BaseApplication extends Application{

    /**
     * Both fields are zero until onCreate runs.
     */
    public static int width;

    public static int height;

    @Override
    public void onCreate() {
        super.onCreate();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
