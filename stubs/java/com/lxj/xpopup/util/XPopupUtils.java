// Stand-in for XPopup's com.lxj.xpopup.util.XPopupUtils (library not served): the member the app calls.
package com.lxj.xpopup.util;

import android.content.Context;

public final class XPopupUtils {

    private XPopupUtils() {
    }

    /** Height of the display in pixels. */
    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
