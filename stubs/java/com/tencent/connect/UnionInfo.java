// Stand-in for the QQ SDK's com.tencent.connect.UnionInfo (not served): answers the union id of the
// signed-in stand-in identity (see QQIdentity) as JSON, with the app id as client_id.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionInfo {

    private final QQToken token;

    public UnionInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUnionId(IUiListener listener) {
        if (token == null || !token.isSessionValid()) {
            listener.onError(new UiError(-1, "not signed in", null));
            return;
        }
        try {
            // The union id is built from QQIdentity with no network call, where the SDK fetches it
            // from QQ's server.
            JSONObject reply = new JSONObject()
                    .put("client_id", token.getAppId())
                    .put("openid", token.getOpenId())
                    .put("unionid", QQIdentity.get("unionid", "UNION" + token.getOpenId()));
            QQIdentity.reply(listener, reply);
        } catch (JSONException e) {
            listener.onError(new UiError(-2, e.getMessage(), null));
        }
    }
}
