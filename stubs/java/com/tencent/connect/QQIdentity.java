// Part of the QQ SDK stand-in (not served): the QQ account the sign-in stand-in signs in, taken from
// system properties (defaults in brackets): qqstub.openid [QQSTUBOPENID0001], qqstub.unionid
// [UNION + the open id], qqstub.nickname [QQ用户], qqstub.gender [男], qqstub.year [1990],
// qqstub.province [广东], qqstub.city [深圳], qqstub.figureurl [empty].
package com.tencent.connect;

import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.IUiListener;

public final class QQIdentity {

    private QQIdentity() {
    }

    public static String get(String name, String fallback) {
        return System.getProperty("qqstub." + name, fallback);
    }

    public static String openId() {
        return get("openid", "QQSTUBOPENID0001");
    }

    /** Replies reach the listener later on the main thread, as the QQ app's would. */
    public static void reply(IUiListener listener, Object response) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(response));
    }
}
