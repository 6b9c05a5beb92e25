// Stand-in for com.longtu.base.util.ToastUtils (library not served): shows a short android.widget.Toast.
package com.longtu.base.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, CharSequence text) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
