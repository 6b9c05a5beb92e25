// Stand-in for the QQ SDK's com.tencent.tauth.Tencent (not served): a plain sign-in stand-in. login
// signs in the identity of QQIdentity (system properties qqstub.*) with a fresh access token, and
// shareToQQ acknowledges a share request that names a target url. Replies arrive on the main thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.QQIdentity;
import com.tencent.connect.auth.QQToken;
import com.tencent.connect.share.QQShare;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

    private static final String EXPIRES_IN = "7776000";

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        // Signs in at once, with no QQ app, web page or user consent, whereas the SDK opens an
        // authorisation screen and reports back through onActivityResultData.
        String openId = QQIdentity.openId();
        String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        token.setOpenId(openId);
        token.setAccessToken(accessToken, EXPIRES_IN);
        try {
            QQIdentity.reply(listener, new JSONObject()
                    .put("ret", 0)
                    .put("openid", openId)
                    .put("access_token", accessToken)
                    .put("expires_in", EXPIRES_IN));
        } catch (JSONException e) {
            listener.onError(new UiError(-2, e.getMessage(), null));
        }
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (params == null || TextUtils.isEmpty(params.getString(QQShare.SHARE_TO_QQ_TARGET_URL))) {
            listener.onError(new UiError(-6, "no target url", null));
            return;
        }
        try {
            QQIdentity.reply(listener, new JSONObject().put("ret", 0));
        } catch (JSONException e) {
            listener.onError(new UiError(-2, e.getMessage(), null));
        }
    }

    /** The stand-in starts no activity, so no result is its own; returns whether it handled one. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // Always false, and the listener is never called, unlike the SDK, where this passes the QQ
        // app's login or share result to the listener.
        return false;
    }
}
