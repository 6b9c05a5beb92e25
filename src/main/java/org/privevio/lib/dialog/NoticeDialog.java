/*
 * Shows the agreement and policy notice, blocks back presses and outside taps, and reports every
 * choice through OnNoticeListener. The two link texts leave the dialog open so the user can read a
 * document and return to it, while the two buttons dismiss first and then notify.
 */
package org.privevio.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.privevio.lib.R;
import org.privevio.lib.listener.OnNoticeListener;

/**
 * 说明：新版本首次启动时的用户协议与隐私政策提醒。只能通过按钮关闭：同意则记下，不同意则退出
 */
public class NoticeDialog extends Dialog implements View.OnClickListener {

    private OnNoticeListener onNoticeListener;

    public NoticeDialog(Context context) {
        super(context);
    }

    public void setOnNoticeListener(OnNoticeListener onNoticeListener) {
        this.onNoticeListener = onNoticeListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notice);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.tvNoticeAgreement).setOnClickListener(this);
        findViewById(R.id.tvNoticePolicies).setOnClickListener(this);
        findViewById(R.id.btnAgreeNo).setOnClickListener(this);
        findViewById(R.id.btnAgreeYes).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog even when no listener is set, so a missing listener never
        // leaves the user stuck behind it.
        if (v.getId() == R.id.btnAgreeYes) {
            dismiss();
            if (onNoticeListener != null) {
                onNoticeListener.onAgrreYes();
            }
        } else if (v.getId() == R.id.btnAgreeNo) {
            dismiss();
            if (onNoticeListener != null) {
                onNoticeListener.onAgreeNo();
            }
        } else if (onNoticeListener == null) {
            return;
        } else if (v.getId() == R.id.tvNoticeAgreement) {
            onNoticeListener.onAgree();
        } else if (v.getId() == R.id.tvNoticePolicies) {
            onNoticeListener.onPolicies();
        }
    }
}
