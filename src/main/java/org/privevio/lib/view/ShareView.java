/*
 * Shows a bottom popup that shares a title, link, description and image URL to QQ, Qzone, a WeChat
 * chat or the WeChat timeline. Callers set the content through setShareData before a tap. The tap
 * handler reads those fields, checks that the matching app is installed and hands a request to the
 * Tencent SDK or to WxHandle. QQ and Qzone shares go out at once with the image URL, while WeChat
 * shares first load the image through Glide and send from the load callback. The constructor's
 * context is kept for toasts, URL building and the SDK calls.
 */
package org.privevio.lib.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.longtu.base.util.ToastUtils;
import com.lxj.xpopup.core.BottomPopupView;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.privevio.lib.R;
import org.privevio.lib.utils.QQUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.WxHandle;

public class ShareView extends BottomPopupView implements View.OnClickListener {


    private TextView tvCancel;
    private TextView tvQQ;
    private TextView tvQzone;
    private TextView tvShareWeixin;
    private TextView tvShareWeixinCircle;
    private String url = "http://mobile.app.example/download";
    private String title;
    private String desc = "简签掌上办公，文档创建、编辑、分享、导出Word、图片。";
    private String imgUrl = "http://img.app.example/ico_share_logo.png";

    private String APP_NAME = "简签";

    /**
     * Public, and recreated in onClick when found null before a QQ or Qzone share.
     */
    public Tencent mTencent;

    /**
     * Cast to Activity for QQ and Qzone shares, so the popup must be built with an Activity
     * context when those buttons are used.
     */
    private Context context;

    public ShareView(@NonNull Context context) {
        super(context);
        this.context = context;
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
    }

    /**
     * Edge length in pixels of the square thumbnail for WeChat shares when both image sides exceed
     * it.
     */
    private static final int THUMB_SIZE = 120;
    /**
     * Result callback handed to the QQ SDK; it stays null if never set.
     */
    private IUiListener iUiListener;

    public void setIUiListener(IUiListener iUiListener) {
        this.iUiListener = iUiListener;
    }

    /**
     * Sets only the title; the link and image keep their current values, which start as the
     * defaults above.
     */
    public void setShareData(String title) {
        this.title = title;
    }

    /**
     * url is appended to the base returned by SharedUtils.getShareUrl, so callers pass only the
     * part after that base.
     */
    public void setShareData(String title, String url) {
        this.title = title;
        this.url = SharedUtils.getShareUrl(context) + url;
    }

    public void setShareData(String title, String url, String imgUrl) {
        this.title = title;
        this.url = SharedUtils.getShareUrl(context) + url;
        this.imgUrl = imgUrl;
    }

    @Override
    protected void initPopupContent() {
        // Calls super first so the popup's layout exists before initView looks up the buttons that
        // setListener then needs.
        super.initPopupContent();
        initView();
        setListener();
    }

    private void setListener() {
        tvQQ.setOnClickListener(this);
        tvQzone.setOnClickListener(this);
        tvShareWeixin.setOnClickListener(this);
        tvShareWeixinCircle.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    private void initView() {
        tvQQ = findViewById(R.id.tvQQ);
        tvQzone = findViewById(R.id.tvQzone);
        tvShareWeixin = findViewById(R.id.tvShareWeixin);
        tvShareWeixinCircle = findViewById(R.id.tvShareWeixinCircle);
        tvCancel = findViewById(R.id.tvCancel);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.share_view;
    }

    /**
     * Public, and replaced by a new Bundle on each QQ or Qzone tap, so it holds the parameters of
     * the latest such share.
     */
    public Bundle param;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvCancel) {
            dismiss();
        } else if (view.getId() == R.id.tvQQ) {
            // Shares a default link card to a QQ chat; if QQ is not installed, only a toast is
            // shown and the popup stays open.
            if (QQUtils.isQQClientAvailable(context)) {
                param = new Bundle();
                param.putString(QQShare.SHARE_TO_QQ_TITLE, title);
                param.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
                param.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc);
                param.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imgUrl);
                param.putString(QQShare.SHARE_TO_QQ_APP_NAME, APP_NAME);
                param.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
                if (mTencent != null) {
                    mTencent.shareToQQ((Activity) context, param, iUiListener);
                } else {
                    mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
                    mTencent.shareToQQ((Activity) context, param, iUiListener);
                }
                dismiss();
            } else {
                ToastUtils.show(context, "未安装QQ");
            }

        } else if (view.getId() == R.id.tvQzone) {
            if (QQUtils.isQQClientAvailable(context)) {
                param = new Bundle();
                param.putString(QQShare.SHARE_TO_QQ_TITLE, title);
                param.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
                param.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc);
                param.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imgUrl);
                param.putString(QQShare.SHARE_TO_QQ_APP_NAME, APP_NAME);
                param.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);

                // The only difference from the QQ branch: this flag makes the QQ client open Qzone
                // automatically.
                param.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN);
                if (mTencent != null) {
                    mTencent.shareToQQ((Activity) context, param, iUiListener);
                } else {
                    mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
                    mTencent.shareToQQ((Activity) context, param, iUiListener);
                }
                dismiss();
            } else {
                ToastUtils.show(context, "未安装QQ");
            }

        } else if (view.getId() == R.id.tvShareWeixin) {
            // Builds a webpage message, then loads imgUrl as a bitmap; the request is sent only
            // once the bitmap arrives, so the dismiss below runs before the share actually
            // happens.
            if (WxHandle.isWeixinAvilible(context)) {
                try {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = desc;

                    Glide.with(context)
                            .asBitmap()
                            .load(imgUrl).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // With a null bitmap, no request is sent for this tap.
                            if (resource != null) {
                                Bitmap thumb = null;
                                // An image larger than 120 on both sides becomes 120×120, e.g.
                                // 500×300 to 120×120; otherwise both sides take the shorter one,
                                // e.g. 200×80 to 80×80. Either way the thumbnail is square and no
                                // side grows.
                                if (resource.getWidth() > THUMB_SIZE && resource.getHeight() > THUMB_SIZE) {
                                    thumb = Bitmap.createScaledBitmap(resource, THUMB_SIZE, THUMB_SIZE, true);
                                } else {
                                    thumb = Bitmap.createScaledBitmap(resource, resource.getWidth() > resource.getHeight() ? resource.getHeight() : resource.getWidth(),
                                            resource.getWidth() > resource.getHeight() ? resource.getHeight() : resource.getWidth(), true);
                                }
                                msg.thumbData = WxHandle.bmpToByteArray(thumb, true);
                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                // Tags the request with a fresh transaction string built from the
                                // current time.
                                req.transaction = buildTransaction("webpage");
                                req.message = msg;
                                // WXSceneSession sends to a chat picked in WeChat; the timeline
                                // branch below differs only in this scene value.
                                req.scene = SendMessageToWX.Req.WXSceneSession;
                                WxHandle.share(context, req);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only exceptions thrown while building the message and starting the load land
                    // here; the Glide callback runs later, outside this block.
                    e.printStackTrace();
                }
                dismiss();
            } else {
                ToastUtils.show(context, "未安装微信");
            }
        } else if (view.getId() == R.id.tvShareWeixinCircle) {
            // Same steps as the chat branch, ending with the timeline scene.
            if (WxHandle.isWeixinAvilible(context)) {
                try {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = desc;
                    Glide.with(context)
                            .asBitmap()
                            .load(imgUrl).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                Bitmap thumb = null;
                                if (resource.getWidth() > THUMB_SIZE && resource.getHeight() > THUMB_SIZE) {
                                    thumb = Bitmap.createScaledBitmap(resource, THUMB_SIZE, THUMB_SIZE, true);
                                } else {
                                    thumb = Bitmap.createScaledBitmap(resource, resource.getWidth() > resource.getHeight() ? resource.getHeight() : resource.getWidth(),
                                            resource.getWidth() > resource.getHeight() ? resource.getHeight() : resource.getWidth(), true);
                                }
                                msg.thumbData = WxHandle.bmpToByteArray(thumb, true);
                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                req.transaction = buildTransaction("webpage");
                                req.message = msg;
                                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                                WxHandle.share(context, req);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismiss();
            } else {
                ToastUtils.show(context, "未安装微信");
            }
        }
    }

    /**
     * Appends System.currentTimeMillis to type, e.g. "webpage" followed by the millisecond count;
     * a null type gives the millisecond count alone.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
