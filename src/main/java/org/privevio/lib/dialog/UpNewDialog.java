/*
 * Follows the UpDialog pattern with a single description text: both buttons dismiss, and only the
 * download button calls UpListener.Up.
 */
package org.privevio.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.privevio.lib.R;
import org.privevio.lib.listener.UpListener;

/**
 * 说明：新版应用提醒：旧应用的高级功能停止使用，"去下载"交给 UpListener
 */
public class UpNewDialog extends Dialog implements View.OnClickListener {

    private final TextView tvDescribe;
    private UpListener upListener;

    /**
     * The views exist from here on, so the text may be set before the dialog is first shown.
     */
    public UpNewDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_up_new);
        tvDescribe = findViewById(R.id.tvUpNewDescribe);
        findViewById(R.id.btnUpNew).setOnClickListener(this);
        findViewById(R.id.btnUpNewCancel).setOnClickListener(this);
    }

    public void setUpListener(UpListener upListener) {
        this.upListener = upListener;
    }

    public void setTvDescribe(String describe) {
        tvDescribe.setText(describe);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // With no listener, the download button only closes the dialog, exactly like cancel.
        if (v.getId() == R.id.btnUpNew && upListener != null) {
            upListener.Up();
        }
    }
}
