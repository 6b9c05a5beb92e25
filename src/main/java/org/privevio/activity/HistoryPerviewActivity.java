/*
 * Shows a read-only preview of one stored history version of a note inside an embedded Crosswalk
 * web view, and lets the user hand that version back for restoring. initDatas loads a bundled
 * preview page, reads the HistoryNote by localId and pushes its HTML through JavaScript. The page
 * may still be loading, so exec re-posts itself every 100 ms until EditorWebViewClient marks the
 * page ready. The restore menu item is gated by a version and VIP check; confirming it returns the
 * history local id as an activity result. Lifecycle callbacks are forwarded to the web view.
 */
package org.privevio.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.org.privevio.wordone.R;

import com.longtu.base.util.StringUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.utils.HtmlStr;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class HistoryPerviewActivity extends BaseActivity {
    private XWalkView webPre;
    /**
     * Set only by EditorWebViewClient.onPageLoadStopped; exec refuses to run scripts until it is
     * true.
     */
    private boolean isReady = false;
    private static final String SETUP_HTML = "file:///android_asset/preview.html";
    private HistoryNote historyNote;
    private DaoManager daoManager;
    private ProgressBar pbCash;
    private String title;
    private long localId;
    /**
     * Message code that the handler at the end answers by dismissing the loading indicator.
     */
    private static final int DISSLOADING = 1001;

    private static final String JS_CALLBACK = "EQ";

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_history_perview);
    }

    @Override
    public void initViews() {
        webPre = findViewById(R.id.webPre);
        pbCash = findViewById(R.id.pbCash);

    }

    @Override
    public void initDatas() {
        title = getIntent().getStringExtra("title");
        // Defaults to 0 when absent; findHistoryNote then decides whether anything is shown.
        localId = getIntent().getLongExtra("localId", 0);
        daoManager = DaoManager.getInstance(this);
        webPre.setVerticalScrollBarEnabled(false);
        webPre.setHorizontalScrollBarEnabled(false);
        webPre.setDrawingCacheEnabled(false);
        webPre.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webPre.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Remote debugging follows the app's debuggable flag, so it is on only in debuggable
        // builds; universal access from file URLs is turned off for the local page.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE, false);
        webPre.setUIClient(createWebviewClient());
        setProgressStyle();
        pbCash.setVisibility(View.GONE);
        webPre.setResourceClient(new XWalkResourceClient(webPre) {
            @Override
            public void onProgressChanged(XWalkView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                pbCash.setProgress(newProgress);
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

        // The load starts before setHtml is called, so the HTML is normally queued through exec's
        // retry loop until the page reports it has loaded.
        webPre.load(SETUP_HTML, null);
        if (!StringUtils.isEmpty(title)) {
            setTitle(title);
        }

        historyNote = daoManager.findHistoryNote(localId);
        // With no matching history row the preview page stays blank.
        if (historyNote != null) {
            setHtml(historyNote.getHtml());
        }
    }

    @Override
    public void setListener() {

    }

    /**
     * Builds a transparent track plus a theme-colored fill clipped from the left. The background
     * and progress ids let ProgressBar set the clip level from its progress; for example, progress
     * 50 out of the default max of 100 shows the left half filled.
     */
    private void setProgressStyle() {
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setCornerRadius(2.0F);
        bgShape.setColor(ContextCompat.getColor(this, android.R.color.transparent));

        GradientDrawable fillShape = new GradientDrawable();
        fillShape.setCornerRadius(2.0F);
        fillShape.setColor(ContextCompat.getColor(this, SharedUtils.getThemeColor(this)));

        ClipDrawable clipDrawable = new ClipDrawable(fillShape, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        Drawable[] drawable = new Drawable[]{bgShape, clipDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(drawable);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        pbCash.setProgressDrawable(layerDrawable);
    }

    private void setHtml(String html) {
        // Apostrophes become the &apos; entity first, so a quote in the note cannot close the
        // single-quoted argument passed to RICHEditor.setHTML.
        exec("RICHEditor.setHTML('" + HtmlStr.toJsString(html.replaceAll("'", "&apos;")) + "')");
    }

    protected void exec(final String trigger) {
        // While the page is not ready the call is retried every 100 ms with no limit; onDestroy
        // removes any retries still pending.
        if (isReady) {
            execJavaScript(trigger);
        } else {
            Runnable restartTask = new Runnable() {
                @Override
                public void run() {
                    exec(trigger);
                }
            };
            handler.postDelayed(restartTask, 100L);
        }
    }

    private void execJavaScript(String script) {
        final String call = "javascript:" + script;
        // The javascript: prefix is passed as is, and the null callback discards any result.
        webPre.evaluateJavascript(call, null);
    }

    @Override
    public void setDatas() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_recovery:

                // When the stored version is below UserContants.verCode, restoring is offered
                // without a check; otherwise it needs a VIP end time in seconds later than now.
                // For example, an end time of 1000 at now=1000 fails because the test is <=. With
                // no user bean nothing happens.
                if (SharedUtils.getVersion(this) < UserContants.verCode) {
                    recoveryDialog();
                } else {
                    if (UserContants.userBean != null) {
                        if (UserContants.userBean.getUser_vip() == null || UserContants.userBean.getUser_vip().getVipEndTime() <= System.currentTimeMillis() / 1000) {
                            vipDialog(VipRechargeActivity.class, "H");
                        } else {
                            recoveryDialog();
                        }
                    }
                }

                break;
        }
        return true;
    }


    private void recoveryDialog() {
        new XPopup.Builder(this).asConfirm("恢复笔记提醒", "确定要恢复该版本历史笔记？", new OnConfirmListener() {
            @Override
            public void onConfirm() {
                // Result code 2009 with the historyLocalId extra is what this screen hands back to
                // whoever started it.
                intent = new Intent();
                intent.putExtra("historyLocalId", localId);
                setResult(2009, intent);
                finish();
            }
        }).show();
    }



    @Override
    public void onClick(View v) {

    }


    private class EditorWebViewClient extends XWalkUIClient {

        public EditorWebViewClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
            super.onPageLoadStopped(view, url, status);
            // Only the end of the setup page loading, compared case-insensitively, sets ready; a
            // stop on any other URL sets it false again and pauses exec.
            isReady = url.equalsIgnoreCase(SETUP_HTML);
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);
            pbCash.setVisibility(View.VISIBLE);
        }
    }

    private EditorWebViewClient createWebviewClient() {
        return new EditorWebViewClient(webPre);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears queued exec retries and loading messages so none of them runs against the
        // destroyed web view.
        handler.removeCallbacksAndMessages(null);
        if (webPre != null) {
            webPre.onDestroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webPre != null) {
            // Timers are paused and the view hidden while in the background; ResumeDatas reverses
            // both.
            webPre.pauseTimers();
            webPre.onHide();
        }
    }

    @Override
    public void ResumeDatas() {
        if (webPre != null) {
            webPre.resumeTimers();
            webPre.onShow();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (webPre != null) {
            webPre.onNewIntent(intent);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webPre != null) {
            webPre.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The field initializer runs at construction, before initDatas, so exec can always post to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == DISSLOADING) {
                disMissLoading();
            }
        }
    };
}
