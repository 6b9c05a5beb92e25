/*
 * Wraps the WeChat OpenSDK: every call builds and registers a fresh IWXAPI with APP_ID and then
 * sends a login or share request. The reply arrives later in WXEntryActivity, never as a return
 * value.
 */
package org.privevio.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 说明：微信登录与分享（微信 OpenSDK）。回复由 wxapi.WXEntryActivity 接收
 */
public class WxHandle {

    public static final String APP_ID = "WX_APP_ID_PLACEHOLDER";

    private static final String WX_PACKAGE = "com.tencent.mm";

    public static IWXAPI getApi(Context context) {
        // true asks the SDK to check the app signature.
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
        return api;
    }

    public static boolean isWeixinAvilible(Context context) {
        return InstallUtils.isInstall(context, WX_PACKAGE);
    }

    /**
     * Asks WeChat for an auth code; WXEntryActivity receives it.
     */
    public static boolean Login(Activity activity) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wordone_login";
        // true means only that the request was handed to WeChat, not that the user signed in; the
        // auth code arrives asynchronously.
        return getApi(activity).sendReq(req);
    }

    public static boolean share(Context context, SendMessageToWX.Req req) {
        return getApi(context).sendReq(req);
    }

    /**
     * PNG bytes of the bitmap, for WXMediaMessage.thumbData.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            // Recycling happens only after compress has copied the pixels into output; the caller
            // must not use the bitmap afterwards when needRecycle is true.
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
