package org.privevio.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.privevio.lib.R;
import org.privevio.lib.listener.UpListener;

/**
 * 说明：版本更新弹窗：应用图标、名称和更新说明；"立即更新"交给 UpListener
 */
public class UpDialog extends Dialog implements View.OnClickListener {

    private ImageView ivLogo;
    private TextView tvAppName;
    private TextView tvReason;
    private String reason;
    private String appName;
    private int logo;
    private UpListener upListener;

    public UpDialog(Context context) {
        super(context);
    }

    public void setUpListener(UpListener upListener) {
        this.upListener = upListener;
    }

    /**
     * The setters may run before the dialog is first shown; values are kept and applied in onCreate.
     */
    public void setTvReason(String reason) {
        this.reason = reason;
        if (tvReason != null) {
            tvReason.setText(reason);
        }
    }

    public void setAppName(String appName) {
        this.appName = appName;
        if (tvAppName != null) {
            tvAppName.setText(appName);
        }
    }

    public void setLogo(int logo) {
        this.logo = logo;
        if (ivLogo != null) {
            ivLogo.setImageResource(logo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_up);
        ivLogo = findViewById(R.id.ivUpLogo);
        tvAppName = findViewById(R.id.tvUpAppName);
        tvReason = findViewById(R.id.tvUpReason);
        if (logo != 0) {
            ivLogo.setImageResource(logo);
        }
        if (appName != null) {
            tvAppName.setText(appName);
        }
        if (reason != null) {
            tvReason.setText(reason);
        }
        findViewById(R.id.btnUp).setOnClickListener(this);
        findViewById(R.id.btnUpCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.btnUp && upListener != null) {
            upListener.Up();
        }
    }
}
