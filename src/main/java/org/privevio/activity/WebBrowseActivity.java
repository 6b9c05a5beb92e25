/*
 * Shows a web page in an XWalkView, loading the URL from the "url" extra once the view is
 * configured. A thin progress bar in the theme color tracks loading: the resource client sets its
 * progress and hides it on finish, and both clients show it when a load starts. A non-empty page
 * title replaces the screen title. Pause, resume, destroy, new intents and activity results are
 * forwarded to the XWalkView so its timers and state follow the screen.
 */
package org.privevio.activity;

import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;

import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.utils.SharedUtils;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebBrowseActivity extends BaseActivity {

    private Message msg;
    private XWalkView webBrowse;
    private String url;
    private ProgressBar pbCash;
    //是否为微信支付,默认为false
    private boolean wxPay = false;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_web_browse);
    }

    @Override
    public void initViews() {
        webBrowse = findViewById(R.id.webBrowse);
        pbCash = findViewById(R.id.pbCash);
    }

    @Override
    public void initDatas() {
        url = getIntent().getStringExtra("url");

        webBrowse.setVerticalScrollBarEnabled(false);
        webBrowse.setHorizontalScrollBarEnabled(false);
        webBrowse.setDrawingCacheEnabled(false);
        webBrowse.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webBrowse.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        // These XWalk settings apply to the whole process and are set before the first load:
        // remote debugging and universal file access are off, and JavaScript is on.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, false);
        XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE, false);
        XWalkPreferences.setValue(XWalkPreferences.ENABLE_JAVASCRIPT, true);
        webBrowse.setUIClient(createWebviewClient());
        // Load percentages go straight to the bar, which is made visible when a load starts and
        // gone when it finishes.
        webBrowse.setResourceClient(new XWalkResourceClient(webBrowse) {
            @Override
            public void onProgressChanged(XWalkView view, int progressInPercent) {
                super.onProgressChanged(view, progressInPercent);
                pbCash.setProgress(progressInPercent);
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                pbCash.setVisibility(View.GONE);
            }

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                super.onLoadStarted(view, url);
                pbCash.setVisibility(View.VISIBLE);
            }
        });
        // The bar stays hidden until a load starts; with an empty URL nothing is loaded and the
        // bar never appears.
        pbCash.setVisibility(View.GONE);
        setProgressStyle();
        if (!StringUtils.isEmpty(url)) {
            webBrowse.load(url, null);
        }
    }

    /**
     * The front layer uses the theme color over a clear background. The visible progress comes
     * from the left-anchored horizontal clip on the front layer.
     */
    private void setProgressStyle() {
        //设置前景色
        GradientDrawable color = new GradientDrawable();
        // GradientDrawable takes the radius in pixels, not dp.
        color.setCornerRadius(2.0f);  //矩形圆角程度
        color.setColor( ContextCompat.getColor(this,SharedUtils.getThemeColor(this)));  //设置矩形背景色

        //设置背景色
        GradientDrawable bgColor = new GradientDrawable();
        bgColor.setCornerRadius(2.0f);  //矩形圆角程度
        bgColor.setColor(ContextCompat.getColor(this, android.R.color.transparent));

        //一层一层的显示，绘制的时候也是先进先出的顺序。
        Drawable drawable[] = new Drawable[2];
        drawable[0] = bgColor;  //背景色的Drawable
        drawable[1] = new ClipDrawable(color, Gravity.LEFT, ClipDrawable.HORIZONTAL);  //前景色的Drawable
        LayerDrawable layerDrawable = new LayerDrawable(drawable);
        // ProgressBar finds the layers by these ids and sets the level on the progress layer,
        // which the ClipDrawable turns into a width: at 40% only the left 40% of the themed layer
        // is drawn over the clear track.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        //设置
        pbCash.setProgressDrawable(layerDrawable);
    }

    @Override
    public void ResumeDatas() {
        // Undoes onPause, restarting the view's timers and marking it shown again.
        if (webBrowse != null) {
            webBrowse.resumeTimers();
            webBrowse.onShow();
        }
    }

    private EditorWebViewClient createWebviewClient() {
        return new EditorWebViewClient(webBrowse);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webBrowse != null) {
            // Pauses the view's timers and marks it hidden while the screen is not in front;
            // ResumeDatas reverses both.
            webBrowse.pauseTimers();
            webBrowse.onHide();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webBrowse != null) {
            // Releases the XWalkView after the activity's own teardown.
            webBrowse.onDestroy();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Workaround: Pass Intent to a XWalkView instance from an Activity and
        // NOT call XWalkActivityDelegate.onNewIntent.
        if (webBrowse != null) {
            webBrowse.onNewIntent(intent);
        }
    }

    /**
     * UI client that shows the progress bar when a page starts and copies non-empty page titles
     * into the screen title; page-stop handling is left to the default.
     */
    private class EditorWebViewClient extends XWalkUIClient {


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
            pbCash.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedTitle(XWalkView view, String title) {
            super.onReceivedTitle(view, title);
            if (!StringUtils.isEmpty(title)) {
                setTitle(title);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webBrowse!=null) {
            // Results of activities started from the page are passed on to the view so it can
            // complete them.
            webBrowse.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * No click, data or listener work is needed here; all setup happens in initDatas.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void setDatas() {

    }

    @Override
    public void setListener() {

    }
}
