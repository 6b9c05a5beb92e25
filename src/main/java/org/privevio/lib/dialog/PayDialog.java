/*
 * Asks how a payment went: one button restarts the payment and the other reports it complete, each
 * passed on to PayListener. Only outside taps are blocked, so back still closes the dialog, and
 * then neither callback runs.
 */
package org.privevio.lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.privevio.lib.R;

/**
 * 说明：从微信支付返回后询问支付结果：重新支付，或已完成支付（去查订单状态）
 */
public class PayDialog extends Dialog implements View.OnClickListener {

    public interface PayListener {
        void goPay();

        void goComplete();
    }

    private PayListener payListener;

    public PayDialog(Context context) {
        super(context);
    }

    public void setPayListener(PayListener payListener) {
        this.payListener = payListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.btnGoPay).setOnClickListener(this);
        findViewById(R.id.btnPayComplete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every click dismisses, and this happens before the listener check, so the dialog closes
        // even when no listener is set.
        dismiss();
        if (payListener == null) {
            return;
        }
        if (v.getId() == R.id.btnGoPay) {
            payListener.goPay();
        } else if (v.getId() == R.id.btnPayComplete) {
            payListener.goComplete();
        }
    }
}
