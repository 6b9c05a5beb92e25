/*
 * Receives WeChat callbacks. Each incoming intent is handed to the SDK, which calls onReq or
 * onResp on this activity. The activity finishes after either one, or at once when the SDK does
 * not accept the intent. Results leave only through static fields, never as a result to the
 * calling screen.
 */
package cn.org.privevio.wordone.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.privevio.lib.listener.ShareListener;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.utils.WxHandle;

/**
 * 说明：微信回调，WeChat answers a login or share request here.
 * A login hands the auth code (or the error code) to UserContants, where LoginActivity reads them
 * on resume; a successful share is reported to shareListener.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Static and never cleared here, so a listener set by one screen stays until it is replaced;
     * null skips the report.
     */
    public static ShareListener shareListener;

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WxHandle.APP_ID, false);
        // handleIntent returns false for an intent the SDK does not take, and finishing then keeps
        // an empty activity off the screen.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the intent now being handled when this instance
        // is reused.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests started from WeChat are not served; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                UserContants.wxErrCode = 0;
                // The cast holds because the type is COMMAND_SENDAUTH. wxErrCode is reset to 0 so
                // an earlier error does not stay beside the new code.
                UserContants.wxCode = ((SendAuth.Resp) resp).code;
            } else {
                // On failure or cancel only the error code is written; wxCode keeps whatever it
                // held before.
                UserContants.wxErrCode = resp.errCode;
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // Only a successful share is reported; a failed or cancelled share stays silent.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && shareListener != null) {
                shareListener.onSuccess();
            }
        }
        finish();
    }
}
