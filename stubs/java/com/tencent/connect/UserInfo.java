// Stand-in for the QQ SDK's com.tencent.connect.UserInfo (not served): answers the profile of the
// signed-in stand-in identity (see QQIdentity) as JSON.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (token == null || !token.isSessionValid()) {
            listener.onError(new UiError(-1, "not signed in", null));
            return;
        }
        try {
            // The profile is built from QQIdentity with no network call, where the SDK fetches it
            // from QQ's server.
            JSONObject reply = new JSONObject()
                    .put("ret", 0)
                    .put("nickname", QQIdentity.get("nickname", "QQ用户"))
                    .put("gender", QQIdentity.get("gender", "男"))
                    .put("year", QQIdentity.get("year", "1990"))
                    .put("province", QQIdentity.get("province", "广东"))
                    .put("city", QQIdentity.get("city", "深圳"))
                    .put("figureurl_2", QQIdentity.get("figureurl", ""));
            QQIdentity.reply(listener, reply);
        } catch (JSONException e) {
            listener.onError(new UiError(-2, e.getMessage(), null));
        }
    }
}
