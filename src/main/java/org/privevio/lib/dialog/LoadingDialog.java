/*
 * A modal loading overlay: back presses and outside taps cannot close it, so it goes away only
 * when code calls dismiss.
 */
package org.privevio.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import org.privevio.lib.R;

/**
 * 说明：请求时的加载遮罩，不可取消，由 BaseActivity 在请求结束时关闭
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // getWindow can return null, so the transparent background is applied only when a window
        // exists; it removes the default dialog frame behind the layout.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
