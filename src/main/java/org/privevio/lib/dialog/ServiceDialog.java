/*
 * A notice dialog with one OK button; setTvContent supplies its body text, and back presses or
 * outside taps close it as with any default Dialog.
 */
package org.privevio.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.privevio.lib.R;

/**
 * 说明：应用停止维护提醒，内容可由服务端文字替换
 */
public class ServiceDialog extends Dialog {

    private final TextView tvContent;

    /**
     * The views exist from here on, so the text may be set before the dialog is first shown.
     */
    public ServiceDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_service);
        tvContent = findViewById(R.id.tvServiceContent);
        findViewById(R.id.btnServiceOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Works before or after show; if it is never called, the layout's own text stays.
     */
    public void setTvContent(String content) {
        tvContent.setText(content);
    }
}
