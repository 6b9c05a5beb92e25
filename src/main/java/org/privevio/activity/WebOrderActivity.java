/*
 * Shows an order or payment page in an XWalkView, with the URL, title and order id taken from
 * intent extras, and a progress bar themed from the app color. A resource client updates the
 * progress bar and watches loaded URLs. A finished checkout page sets the wxPay flag. When the app
 * returns to the foreground with that flag set, the PayDialog opens, and its goPay and goComplete
 * callbacks reload either the payment page or the order status page. A finished status page starts
 * a VIP request, and onSuccess hands its body to the handler, which stores the result in
 * UserContants.userBean and saves it.
 */
package org.privevio.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import cn.org.privevio.wordone.R;

import com.google.gson.Gson;
import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;

import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.UserVipInfoBean;
import org.privevio.lib.dialog.PayDialog;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import retrofit2.Response;

public class WebOrderActivity extends BaseActivity implements PayDialog.PayListener {
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    };
    private XWalkView webBrowse;
    private ProgressBar pbCash;

    private String url;
    private String title;

    private PayDialog payDialog;
    /**
     * Set when the checkout page finishes loading. While it is true, each onPause loads the wx
     * status page. ResumeDatas clears it and opens the pay dialog, so the dialog appears once per
     * checkout.
     */
    private boolean wxPay = false;

    private Message msg;

    private UserVipInfoBean userVipInfoBean;

    /**
     * Defaults to 0 when the extra is absent. goComplete appends it to the status URL, for example
     * 42 gives ".../order/status/42".
     */
    private int orderId;

    /**
     * Created on the main thread with the no-argument Handler constructor, so handleMessage runs
     * there. Only what == 1 is acted on. The stored VIP data is replaced only when the state code
     * is 0 and the data is non-null, and then the whole userBean is saved again as JSON.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                userVipInfoBean = (UserVipInfoBean) msg.obj;
                if (userVipInfoBean != null && userVipInfoBean.getStateCode() == 0) {
                    if (userVipInfoBean.getData() != null) {
                        UserContants.userBean.setUser_vip(userVipInfoBean.getData());
                        SharedUtils.setUserInfo(WebOrderActivity.this, new Gson().toJson(UserContants.userBean));
                    }
                }
            }
        }
    };

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_web_order);
    }

    @Override
    public void initViews() {
        webBrowse = (XWalkView) findViewById(R.id.webBrowse);
        pbCash = (ProgressBar) findViewById(R.id.pbCash);
    }

    @Override
    public void initDatas() {
        // If the title extra is empty, the activity keeps its default title. initViews must
        // already have run, because webBrowse is used below.
        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");
        orderId = getIntent().getIntExtra("orderId", 0);

        if (!StringUtils.isEmpty(title)) {
            setTitle(title);
        }
        webBrowse.setVerticalScrollBarEnabled(false);
        webBrowse.setHorizontalScrollBarEnabled(false);

        webBrowse.setDrawingCacheEnabled(false);

        webBrowse.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webBrowse.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

        // Remote debugging is on only when the app's debuggable bit is set in its flags.
        XWalkPreferences.setValue("remote-debugging",
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        XWalkPreferences.setValue("allow-universal-access-from-file", false);
        XWalkPreferences.setValue("enable-javascript", true);

        // The UI client shows the bar when a page starts loading. The resource client drives
        // progress, launches external apps and watches finished URLs.
        this.webBrowse.setUIClient(createWebviewClient());
        this.webBrowse.setResourceClient(new XWalkResourceClient(webBrowse) {
            @Override
            public void onProgressChanged(XWalkView view, int progressInPercent) {
                super.onProgressChanged(view, progressInPercent);
                // The percentage maps directly onto the bar's default range of 0 to 100, so 40
                // fills 40 percent.
                pbCash.setProgress(progressInPercent);
            }

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // The check matches the package name anywhere in the URL. The URL is handed to an
                // external app only if both the scheme check and the launch intent succeed;
                // otherwise a toast is shown. Either way the result comes from super.
                if (url.indexOf("com.eg.android.AlipayGphone") > -1) {
                    if (checkAliPayInstalled(WebOrderActivity.this)) {
                        PackageManager packageManager = getPackageManager();
                        Intent intent = new Intent();

                        intent = packageManager.getLaunchIntentForPackage("com.eg.android.AlipayGphone");
                        if (intent != null) {
                            Intent alipay = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(alipay);
                        }
                    } else {
                        ToastUtils.show(WebOrderActivity.this, "未安装支付宝");
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }


            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                pbCash.setVisibility(View.GONE);

                // Reaching this checkout URL marks a pending payment, which is checked again when
                // the app resumes.
                if (url.indexOf("wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb") > -1) {
                    wxPay = true;
                }

                // Any finished page under this prefix, including the one goComplete loads,
                // triggers a VIP refresh.
                if (url.indexOf("http://pay.orders.example/order/status/") > -1) {
                    getUserVip();
                }
            }

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                super.onLoadStarted(view, url);
                pbCash.setVisibility(View.VISIBLE);
            }

        });

        // The bar stays hidden until the first load starts.
        pbCash.setVisibility(View.GONE);
        setProgressStyle();
    }


    /**
     * Builds a two-layer drawable with a transparent track and a clip of the theme color. This
     * method also starts the initial page load, so it must run after both clients are attached.
     */
    private void setProgressStyle() {
        GradientDrawable backgroudGradientDrawable = new GradientDrawable();
        backgroudGradientDrawable.setCornerRadius(2f);
        backgroudGradientDrawable.setColor(ContextCompat.getColor(this, android.R.color.transparent));

        GradientDrawable progressGradientDrawable = new GradientDrawable();
        progressGradientDrawable.setCornerRadius(2f);
        progressGradientDrawable.setColor(ContextCompat.getColor(this, SharedUtils.getThemeColor(this)));
        // Clipping from the left, horizontally, makes the visible width follow progress; at 50 the
        // left half of the bar shows.
        ClipDrawable clipDrawable = new ClipDrawable(progressGradientDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        Drawable[] drawables = new Drawable[2];
        drawables[0] = backgroudGradientDrawable;
        drawables[1] = clipDrawable;
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        // These ids let ProgressBar find the layer to use as the track and the layer to clip.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);

        pbCash.setProgressDrawable(layerDrawable);

        if (!StringUtils.isEmpty(url)) {
            webBrowse.load(url, null);
        }
    }

    @Override
    public void setDatas() {
        payDialog = new PayDialog(this);
    }

    @Override
    public void setListener() {
        // Relies on payDialog from setDatas, so setDatas must run first.
        payDialog.setPayListener(this);
    }

    private EditorWebViewClient createWebviewClient() {
        return new EditorWebViewClient(webBrowse);
    }

    public class EditorWebViewClient extends XWalkUIClient {
        public EditorWebViewClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
            super.onPageLoadStopped(view, url, status);
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);
            // Both this client and the resource client's onLoadStarted show the bar; only
            // onLoadFinished hides it.
            pbCash.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Retries payment by reloading the original URL. Nothing happens when the URL is empty.
     */
    @Override
    public void goPay() {
        if (!StringUtils.isEmpty(url)) {
            webBrowse.load(url, null);
        }
    }

    @Override
    public void goComplete() {
        webBrowse.load("http://pay.orders.example/order/status/" + orderId, null);
    }

    /**
     * Skips the request without a logged-in user. The reply arrives through onSuccess with loading
     * type 0.
     */
    public void getUserVip() {
        if (UserContants.userBean == null) {
            return;
        }
        sendParams(apiAskService.userVip(), 0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (wxPay) {
            webBrowse.load("http://pay.orders.example/wx/status", null);
        }
        if (webBrowse != null) {
            webBrowse.pauseTimers();
            webBrowse.onHide();
        }
    }

    @Override
    public void ResumeDatas() {
        if (wxPay) {
            wxPay = false;
            showPay();
        }

        if (webBrowse != null) {
            webBrowse.resumeTimers();
            webBrowse.onShow();
        }
    }

    private void showPay() {
        // Prevents a second show while the dialog is already open.
        if (payDialog != null && !payDialog.isShowing()) {
            payDialog.show();
        }
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        // A new Message starts with what 0, so any other response body is posted but ignored by
        // the handler.
        msg = new Message();
        if (response.body() instanceof UserVipInfoBean) {
            msg.what = 1;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press finishes the activity; repeats from a held key do not.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true when some activity resolves a VIEW intent for this scheme URI, and false when
     * none does.
     */
    private boolean checkAliPayInstalled(Context context) {

        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webBrowse != null) {
            // Releases the view's resources together with the activity.
            webBrowse.onDestroy();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (this.webBrowse != null) {
            // Forwards the new intent to the view.
            this.webBrowse.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.webBrowse != null) {
            // Forwards activity results to the view after the base handling.
            this.webBrowse.onActivityResult(requestCode, resultCode, data);
        }
    }
}
