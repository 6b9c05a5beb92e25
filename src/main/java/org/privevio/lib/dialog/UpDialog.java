/*
 * An update prompt whose logo, app name and reason are filled through setters before or after it
 * is shown. Both buttons close it; only the update button reaches UpListener.Up, and cancel or
 * back simply dismiss.
 */
package org.privevio.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.privevio.lib.R;
import org.privevio.lib.listener.UpListener;

/**
 * 说明：版本更新弹窗：应用图标、名称和更新说明；"立即更新"交给 UpListener
 */
public class UpDialog extends Dialog implements View.OnClickListener {

    private final ImageView ivLogo;
    private final TextView tvAppName;
    private final TextView tvReason;
    private UpListener upListener;

    /**
     * The views exist from here on, so the setters may run before the dialog is first shown.
     */
    public UpDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_up);
        ivLogo = findViewById(R.id.ivUpLogo);
        tvAppName = findViewById(R.id.tvUpAppName);
        tvReason = findViewById(R.id.tvUpReason);
        findViewById(R.id.btnUp).setOnClickListener(this);
        findViewById(R.id.btnUpCancel).setOnClickListener(this);
    }

    public void setUpListener(UpListener upListener) {
        this.upListener = upListener;
    }

    public void setTvReason(String reason) {
        tvReason.setText(reason);
    }

    public void setAppName(String appName) {
        tvAppName.setText(appName);
    }

    /**
     * Takes a drawable resource id, not a Drawable or a colour.
     */
    public void setLogo(int logo) {
        ivLogo.setImageResource(logo);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Cancel needs no branch of its own because the dismiss above is all it does; with a null
        // listener the update button behaves the same way.
        if (v.getId() == R.id.btnUp && upListener != null) {
            upListener.Up();
        }
    }
}
