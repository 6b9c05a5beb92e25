package org.privevio.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.privevio.lib.R;

/**
 * 说明：应用停止维护提醒，内容可由服务端文字替换
 */
public class ServiceDialog extends Dialog {

    private TextView tvContent;
    private String content;

    public ServiceDialog(Context context) {
        super(context);
    }

    /**
     * May be called before the dialog is first shown; the text is kept until the view exists.
     */
    public void setTvContent(String content) {
        this.content = content;
        if (tvContent != null) {
            tvContent.setText(content);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_service);
        tvContent = findViewById(R.id.tvServiceContent);
        if (content != null) {
            tvContent.setText(content);
        }
        findViewById(R.id.btnServiceOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
