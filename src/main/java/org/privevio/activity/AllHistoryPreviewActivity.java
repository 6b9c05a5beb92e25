/*
 * Shows a stored history version of a note in an embedded XWalkView and lets the user restore that
 * version over the current note. initDatas sets up the view and starts loading a local asset page.
 * setDatas looks up the HistoryNote named by the "localId" extra and pushes its HTML through exec,
 * which retries every 100 ms until the UI client marks the page ready. A restore goes from the
 * options menu through a confirm dialog into recoveryNote, which either restores locally at once
 * or asks the server whether the synced chapter still exists; onSuccess hands that reply to the
 * handler, which picks the restore path by state code. Every completed restore ends in sendRecory,
 * which posts a save event, sets result 2009 and finishes.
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
import com.longtu.base.util.ToastUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import org.greenrobot.eventbus.EventBus;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.ChapterExistBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.NoteUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import retrofit2.Response;

public class AllHistoryPreviewActivity extends BaseActivity {


    /**
     * The page whose finished load sets isReady; onPageLoadStopped compares the loaded URL to this
     * constant ignoring case, so any other URL leaves injected scripts waiting.
     */
    private static final String SETUP_HTML = "file:///android_asset/preview.html";
    /**
     * Name under which this activity is exposed to page JavaScript by addJavascriptInterface.
     */
    private static final String JS_CALLBACK = "EQ";

    private XWalkView webPre;
    private String title;
    private DaoManager daoManager;

    private long localId;

    /**
     * Filled in setNoteHtml and read by every restore path, so a restore can only do anything
     * after setDatas found a record.
     */
    private HistoryNote historyNote;
    /**
     * The live note being overwritten; set by the lookup in recoveryNote or by a DAO recoveryNote
     * call that returns a note, and read by sendRecory, which does nothing while it is null.
     */
    private Note note;
    private Message msg;

    private ChapterExistBean chapterExistBean;
    private ProgressBar pbCash;
    /**
     * Set only in onPageLoadStopped; exec keeps rescheduling itself until this is true.
     */
    private boolean isReady = false;
    /**
     * Runs server replies on the main thread and handles only what == 1, a ChapterExistBean body.
     * State code 0 restores through setRecory, 20018 restores with 0 passed where a sync id would
     * go, and any other code or a null body shows a failure toast.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message message) {
            if (message.what == 1) {
                chapterExistBean = (ChapterExistBean) message.obj;
                if (chapterExistBean != null) {
                    if (chapterExistBean.getStateCode() == 0) {
                        setRecory();
                    } else if (chapterExistBean.getStateCode() == 20018) {
                        note = daoManager.recoveryNote(historyNote, 0);
                        sendRecory();
                    } else {
                        ToastUtils.show(AllHistoryPreviewActivity.this, "操作失败");
                    }
                } else {
                    ToastUtils.show(AllHistoryPreviewActivity.this, "操作失败");
                }
            }
        }
    };

    /**
     * Restores into the note that recoveryNote found when there is one; otherwise it lets the DAO
     * build the note from the history record using the record's own sync id. Both branches then
     * hand off to sendRecory.
     */
    private void setRecory() {
        if (note != null) {
            daoManager.recoveryNote(historyNote, note);
        } else {
            note = daoManager.recoveryNote(historyNote, historyNote.getSyncId());
        }
        sendRecory();
    }

    /**
     * Posts a SAVE NoteEventModel with the restored HTML and local id to EventBus subscribers. It
     * sets result 2009, which makes AllNotesHistoryActivity finish as well, and clears the static
     * DaoManager.recordHtml and recordSyncFile before closing.
     */
    private void sendRecory() {
        if (note != null) {
            NoteEventModel model = new NoteEventModel();
            model.type = NoteUtils.SAVE;
            model.html = note.getHtml();
            model.goBack = 1;
            model.localNoteId = note.getId();
            EventBus.getDefault().post(model);
            setResult(2009);
            DaoManager.recordHtml = "";
            DaoManager.recordSyncFile = 0;
            finish();
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_history_preview);
    }

    @Override
    public void initViews() {
        webPre = (XWalkView) findViewById(R.id.webPre);
        pbCash = (ProgressBar) findViewById(R.id.pbCash);
    }

    @Override
    public void initDatas() {

        title = getIntent().getStringExtra("title");

        localId = getIntent().getLongExtra("localId", 0);
        daoManager = DaoManager.getInstance(this);

        webPre.setVerticalScrollBarEnabled(false);
        webPre.setHorizontalScrollBarEnabled(false);
        webPre.setDrawingCacheEnabled(false);
        webPre.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webPre.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);

        // Remote debugging is on only when the app is built debuggable. File pages get no
        // universal access, while JavaScript stays enabled for the injected calls.
        XWalkPreferences.setValue("remote-debugging", (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        XWalkPreferences.setValue("allow-universal-access-from-file", false);
        XWalkPreferences.setValue("enable-javascript", true);

        webPre.addJavascriptInterface(this, JS_CALLBACK);
        // The UI client is what sets isReady, so it has to be installed before the load call
        // below.
        webPre.setUIClient(createWebviewClient());

        setProgressStyle();

        //进度
        pbCash.setVisibility(View.GONE);
        // Drives the themed progress bar: shown when a load starts, set to each percent reported,
        // hidden when the load finishes.
        webPre.setResourceClient(new XWalkResourceClient(webPre) {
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

        // Finishing this load is what sets isReady; setHtml runs through exec, so the HTML from
        // setDatas waits for it.
        webPre.load(SETUP_HTML, null);
        if (!StringUtils.isEmpty(title)) {
            setTitle(title);
        }

    }


    /**
     * Builds the progress drawable in code so the fill uses the current theme colour. Layer 0 is a
     * transparent background and layer 1 is the fill, tagged with the background and progress ids
     * so the ProgressBar can find each layer.
     */
    private void setProgressStyle() {
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setCornerRadius(2);
        bgDrawable.setColor(ContextCompat.getColor(AllHistoryPreviewActivity.this, android.R.color.transparent));

        GradientDrawable fillDrawable = new GradientDrawable();
        fillDrawable.setCornerRadius(2);
        fillDrawable.setColor(ContextCompat.getColor(AllHistoryPreviewActivity.this, SharedUtils.getThemeColor(AllHistoryPreviewActivity.this)));
        //clipDrawable继承自DrawableWrapper是一种Drawable的包装器，其宽度由Level的值确定。0级表示不可见，10000级表示他所包装的Drawable完全可见。
        ClipDrawable clipDrawable = new ClipDrawable(fillDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        Drawable[] drawables = new Drawable[]{bgDrawable, clipDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);
        pbCash.setProgressDrawable(layerDrawable);
    }


    @Override
    public void setDatas() {
        setNoteHtml();
    }

    /**
     * With no record the toast is shown and historyNote stays null, so a later restore only shows
     * the data-lost toast; a record with empty HTML leaves the page blank.
     */
    private void setNoteHtml() {
        historyNote = daoManager.findHistoryNote(localId);
        if (historyNote != null) {
            if (!StringUtils.isEmpty(historyNote.getHtml())) {
                setHtml(historyNote.getHtml());
            }

        } else {
            ToastUtils.show(this, "数据不存在");
        }
    }

    /**
     * Pauses the view's JavaScript timers and marks it hidden; ResumeDatas reverses both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (webPre != null) {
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
    public void setListener() {

    }

    /**
     * Passed on so the XWalkView can handle intents aimed at it; the same holds for
     * onActivityResult below.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (webPre != null) {
            webPre.onNewIntent(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (webPre != null) {
            webPre.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * Single quotes become &apos; before escaping, so "it's" reaches setHTML as "it&apos;s" and no
     * raw quote can end the single-quoted string literal.
     */
    private void setHtml(String content) {
        exec("RICHEditor.setHTML('" + escapeJavaScript(content.replaceAll("\'", "&apos;")) + "')");
    }

    private static String escapeJavaScript(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    // Control characters below 0x20, U+2028 and U+2029 would break a JavaScript
                    // string literal much as a raw newline does; angle brackets are escaped as
                    // well, so the call string carries none.
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }


    /**
     * When the page is not ready, the same call is retried every 100 ms on the handler with no
     * limit; the retries stop only when isReady turns true or onDestroy clears the handler.
     */
    protected void exec(final String trigger) {
        if (isReady) {
            execJavaScript(trigger);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exec(trigger);
                }
            }, 100);
        }
    }

    private void execJavaScript(String trigger) {
        // The script goes to evaluateJavascript with the javascript: prefix, and no result
        // callback is passed.
        final String call = "javascript:" + trigger;
        webPre.evaluateJavascript(call, null);
    }


    private class EditorWebViewClient extends XWalkUIClient {

        public EditorWebViewClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
            super.onPageLoadStopped(view, url, status);
            // A finished load for any URL other than SETUP_HTML sets isReady back to false.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_recovery:
                // When the stored version is below UserContants.verCode, the dialog opens with no
                // membership check. Otherwise a signed-in user needs an active VIP term, a user
                // without one is sent to VipRechargeActivity through vipDialog with "H", and with
                // no user at all nothing happens.
                if (SharedUtils.getVersion(this)<UserContants.verCode){
                    recoveryDialog();
                    return true;
                }
                if (UserContants.userBean!=null){
                    // The VIP end time is compared against currentTimeMillis / 1000, so it is
                    // treated as seconds.
                    if (UserContants.userBean.getUser_vip()!=null && UserContants.userBean.getUser_vip().getVipEndTime()>System.currentTimeMillis()/1000){
                        recoveryDialog();
                    }else{
                        vipDialog(VipRechargeActivity.class, "H");
                    }
                }
                break;
        }
        return true;
    }

    private void recoveryDialog() {
        new XPopup.Builder(this).asConfirm("恢复笔记提醒", "确定要恢复该版本历史笔记？",
                new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        recoveryNote();
                    }
                })
                .show();
    }

    /**
     * Finds the live note by the history record's local id. If that note, or the history record
     * when no note exists, has a sync id above 0, existChapter asks the server and the handler
     * finishes the restore. Otherwise the restore happens locally and the screen closes. Whenever
     * a sync id was found, recovery(chapter_id, 0) is also sent with no loading indicator.
     */
    private void recoveryNote() {
        if (historyNote != null) {
            long chapter_id = 0;

            note = daoManager.findNote(historyNote.getLocalId());
            if (note != null) {
                if (note.getSyncId() > 0) {
                    chapter_id = note.getSyncId();
                    sendParams(apiAskService.existChapter(note.getSyncId()), LoadingUtils.SUBMITLOAD);
                } else {
                    daoManager.recoveryNote(historyNote, note);
                    sendRecory();
                }
            } else {
                if (historyNote.getSyncId() > 0) {
                    chapter_id = historyNote.getSyncId();
                    sendParams(apiAskService.existChapter(historyNote.getSyncId()), LoadingUtils.SUBMITLOAD);

                } else {
                    note = daoManager.recoveryNote(historyNote, 0);
                    sendRecory();
                }
            }
            if (chapter_id > 0) {
                sendParams(apiAskService.recovery(chapter_id, 0), LoadingUtils.NOLOAD);
            }
        } else {
            ToastUtils.show(this, "数据损失，无法恢复");
        }

    }


    /**
     * Every reply goes to the handler; only ChapterExistBean bodies get what 1, and all others
     * arrive with what 0 and are ignored.
     */
    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        msg = new Message();
        if (response.body() instanceof ChapterExistBean) {
            msg.what = 1;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending exec retries and messages so none of them run against a destroyed view.
        handler.removeCallbacksAndMessages(null);
        if (webPre != null) {
            webPre.onDestroy();
        }
    }
}
