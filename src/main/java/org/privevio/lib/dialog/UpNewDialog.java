package org.privevio.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.privevio.lib.R;
import org.privevio.lib.listener.UpListener;

/**
 * 说明：新版应用提醒：旧应用的高级功能停止使用，"去下载"交给 UpListener
 */
public class UpNewDialog extends Dialog implements View.OnClickListener {

    private TextView tvDescribe;
    private String describe;
    private UpListener upListener;

    public UpNewDialog(Context context) {
        super(context);
    }

    public void setUpListener(UpListener upListener) {
        this.upListener = upListener;
    }

    /**
     * May be called before the dialog is first shown; the text is kept until the view exists.
     */
    public void setTvDescribe(String describe) {
        this.describe = describe;
        if (tvDescribe != null) {
            tvDescribe.setText(describe);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_up_new);
        tvDescribe = findViewById(R.id.tvUpNewDescribe);
        if (describe != null) {
            tvDescribe.setText(describe);
        }
        findViewById(R.id.btnUpNew).setOnClickListener(this);
        findViewById(R.id.btnUpNewCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.btnUpNew && upListener != null) {
            upListener.Up();
        }
    }
}
