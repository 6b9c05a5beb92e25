/*
 * Shows a note's HTML in an XWalkView that loads a bundled editor page and then, depending on the
 * "type" extra, offers sharing, exports the note to a .docx file, or marks a rejected note with a
 * prompt to edit it. Content comes from the local database by localId, or from the server in two
 * steps: chapter details by chapterId, then the HTML file fetched from the base URL in those
 * details. Network results from onSuccess are passed to the handler by message code, and the
 * page's EQ bridge reports "setHtml" to executeCallback, which schedules SHARE or EXPORTWORD on
 * the same handler. The isReady flag is set when the preview page finishes loading, and it gates
 * exec, so scripts sent earlier are retried every 100 ms.
 */
package org.privevio.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import cn.org.privevio.wordone.R;
import cn.org.privevio.wordone.wxapi.WXEntryActivity;

import com.google.android.material.snackbar.Snackbar;
import com.longtu.base.util.FileUtils;
import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.lxj.xpopup.XPopup;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.List;

import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.ChapterBean;
import org.privevio.lib.bean.ChapterDetailsBean;
import org.privevio.lib.bean.WlBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.Note;
import org.privevio.lib.listener.ShareListener;
import org.privevio.lib.utils.EditUtils;
import org.privevio.lib.utils.ExportDocxUtils;
import org.privevio.lib.utils.HtmlUtils;
import org.privevio.lib.utils.JsoupAnalysisUtils;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.view.ShareView;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import retrofit2.Response;

/**
 * Serves as the share listener for the static WXEntryActivity hook and as the Tencent IUiListener.
 * The no-argument onSuccess is a share callback and is separate from the network
 * onSuccess(Response, int).
 */
public class WebPreviewActivity extends BaseActivity implements ShareListener, IUiListener {

    private XWalkView webPre;
    private Button btnShare;
    /**
     * True only after a page load stops at SETUP_HTML. A later load that stops at any other URL
     * sets it back to false, so exec waits again.
     */
    private boolean isReady = false;
    private ProgressBar pbCash;
    private ShareView shareView;
    /**
     * Loaded by localId in setNoteHtml and again in goShare. saveDoc, saveImage and the
     * export-success case read its title, so those paths need a stored note.
     */
    private Note note;
    // 通知文字信息
    private String msgContent;
    /**
     * Message codes for the handler. They share one switch with 1, 2 and the ExportDocxUtils
     * codes, so a new code must not match any of them.
     */
    private static final int SHARE = 1003;
    // Word导出
    private static final int EXPORTWORD = 1001;
    private static final int EXPORTIMG = 1002;
    /**
     * 章节ID
     */
    private long chapterId;
    /**
     * 本地笔记信息
     */
    private long localId;
    /**
     * Editor page shipped in the assets. onPageLoadStopped also compares against this URL to
     * decide readiness.
     */
    private static final String SETUP_HTML = "file:///android_asset/preview.html";
    private String title;
    private int type;
    /**
     * Name the page uses to reach executeCallback on this activity.
     */
    private static final String JS_CALLBACK = "EQ";

    private DaoManager daoManager;
    /**
     * Replaced on every network success and holds only the last message built.
     */
    private Message msg;
    private ChapterDetailsBean chapterDetailsBean;
    private WlBean wlBean;

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_web_preview);
    }

    @Override
    public void initViews() {
        webPre = (XWalkView) findViewById(R.id.webPre);
        btnShare = (Button) findViewById(R.id.btnShare);
        pbCash = (ProgressBar) findViewById(R.id.pbCash);
        // Created here so that setListener can attach this activity as its Tencent listener.
        shareView = new ShareView(this);
    }

    @Override
    public void initDatas() {
        // 得到参数
        type = getIntent().getIntExtra("type", -1);
        title = getIntent().getStringExtra("title");
        // Both ids default to 0, which setNoteHtml treats as not given. When both are positive,
        // chapterId wins.
        localId = getIntent().getLongExtra("localId", 0);
        chapterId = getIntent().getLongExtra("chapterId", 0);
        msgContent = getIntent().getStringExtra("msgContent");
        daoManager = DaoManager.getInstance(this);

        // 去掉滚动条
        webPre.setVerticalScrollBarEnabled(false);
        webPre.setHorizontalScrollBarEnabled(false);
        // 禁用绘图缓存
        webPre.setDrawingCacheEnabled(false);
        // 禁止过度滚动
        webPre.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webPre.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        // Remote debugging is on only for debuggable builds, and pages loaded from files may not
        // reach other origins.
        XWalkPreferences.setValue("remote-debugging", (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        XWalkPreferences.setValue("allow-universal-access-from-file", false);
        XWalkPreferences.setValue("enable-javascript", true);
        // Registered before the load call, so the page can reach the bridge as soon as it runs.
        webPre.addJavascriptInterface(this, JS_CALLBACK);
        webPre.setUIClient(createWebviewClient());

        // 设置加载监听。
        if (chapterId == 0) {
            // 设置进度条的样式
            setProgressStyle();
            // A local note needs no network request, so any loading indicator is dismissed right
            // away.
            disMissLoading();
        }
        // Hidden for every note at first. Only the load-started callbacks show it again, and only
        // when chapterId is 0.
        pbCash.setVisibility(View.GONE);

        webPre.setResourceClient(new XWalkResourceClient(webPre) {

            // 页面加载进度变化时调用
            @Override
            public void onProgressChanged(XWalkView view, int progressInPercent) {
                super.onProgressChanged(view, progressInPercent);
                // Progress from 0 to 100 drives the layered drawable set up in setProgressStyle.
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
                // For server chapters the bar stays hidden, even while a page loads.
                if (chapterId == 0) {
                    pbCash.setVisibility(View.VISIBLE);
                }
            }
        });

        // Loading is asynchronous. setHtml calls made before the page is ready are queued through
        // exec.
        webPre.load(SETUP_HTML, null);
        if (!StringUtils.isEmpty(title)) {
            setTitle(title);
        }

        btnShare.setVisibility(View.GONE);
        // 判断是导出Word还是分享
        if (type == 1) {
            // Type 1 is a Word export. The dialog stays open until the export succeeds, fails or
            // throws.
            initProgressDialog("导出Word中...");
            showProgress();
        } else if (type == 4) {
            // Reason used when the intent brings none. It is appended after the "此笔记" prefix.
            if (StringUtils.isEmpty(msgContent)) {
                msgContent = "含有不良信息";
            }
            // Indefinite, so the bar stays until the user taps the action.
            Snackbar.make(webPre, "此笔记" + msgContent, Snackbar.LENGTH_INDEFINITE)
                    .setAction("修改", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Saves a history record before handing both ids to the editor. This
                            // activity then finishes, so Back does not return to the preview.
                            daoManager.saveHistoryNote(localId, chapterId);
                            intent = new Intent(WebPreviewActivity.this, EditorActivity.class);
                            intent.putExtra("chapterId", chapterId);
                            intent.putExtra("localNoteId", localId);
                            Jump(intent);
                            finish();
                        }
                    }).setActionTextColor(Color.YELLOW).show();
        }
    }

    /**
     * 设置进度条样式
     */
    private void setProgressStyle() {
        // Transparent track layer with a 2 px corner radius.
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setCornerRadius(2);
        bgDrawable.setColor(ContextCompat.getColor(WebPreviewActivity.this, android.R.color.transparent));

        GradientDrawable fillDrawable = new GradientDrawable();
        fillDrawable.setCornerRadius(2);
        fillDrawable.setColor(ContextCompat.getColor(WebPreviewActivity.this, SharedUtils.getThemeColor(WebPreviewActivity.this)));

        Drawable[] drawables = new Drawable[2];
        drawables[0] = bgDrawable;
        // The ClipDrawable reveals the theme-colored fill from the left in proportion to its
        // level. ProgressBar sets that level from progress, so 40 shows the left 40% of the bar.
        drawables[1] = new ClipDrawable(fillDrawable, Gravity.LEFT,
                ClipDrawable.HORIZONTAL);

        LayerDrawable progressDrawable = new LayerDrawable(drawables);
        // These ids tell ProgressBar which layer is the background and which layer to clip as
        // progress.
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.progress);
        pbCash.setProgressDrawable(progressDrawable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webPre != null) {
            // JS timers and rendering pause while hidden and resume in ResumeDatas.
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
    public void setDatas() {
        setNoteHtml();
    }

    private void setNoteHtml() {
        // A server chapter takes precedence over a local note. If both ids are 0, no content is
        // loaded.
        if (chapterId > 0) {
            getChapter();
        } else if (localId > 0) {
            note = daoManager.findNote(localId);
            if (note != null) {
                // A note with empty HTML leaves the editor page as loaded.
                if (!StringUtils.isEmpty(note.getHtml())) {
                    setHtml(note.getHtml());
                }
            } else {
                ToastUtils.show(this, "数据不存在");
            }
        }
    }

    /**
     * 获取章节信息
     */
    private void getChapter() {
        // Sent with no loading indicator. The ChapterDetailsBean reply reaches the handler as
        // message 1.
        sendParams(apiAskService.detailsChapter(chapterId, this.getString(com.lxj.xpopup.R.string.app_name) + UserContants.TAG), LoadingUtils.NOLOAD);
    }

    private void setHtml(String html) {
        // Single quotes become &apos; first, then the whole text is quoted as a JavaScript string.
        // For example, it's <b> becomes RICHEditor.setHTML("it&apos;s <b>").
        exec("RICHEditor.setHTML(" + toJsStringLiteral(html.replaceAll("'", "&apos;")) + ")");
    }

    private static String toJsStringLiteral(String value) {
        // JSONObject.quote escapes quotes, backslashes and control characters. U+2028 and U+2029
        // are escaped as well, because older JavaScript engines treat them as line breaks inside
        // string literals.
        return JSONObject.quote(value)
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    @Override
    public void setListener() {
        // This field is static, so share callbacks go to whichever activity registered last.
        // onDestroy clears it only if it still points here.
        WXEntryActivity.shareListener = this;

        // The button starts hidden and appears only through the SHARE message.
        btnShare.setOnClickListener(this);
        shareView.setIUiListener(this);
    }

    private EditorWebViewClient createWebviewClient() {
        return new EditorWebViewClient(webPre);
    }

    private class EditorWebViewClient extends XWalkUIClient {
        public EditorWebViewClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
            super.onPageLoadStopped(view, url, status);
            // When a different URL finishes loading, readiness becomes false again.
            isReady = url.equalsIgnoreCase(SETUP_HTML);
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);
            // Same rule as the resource client: the bar shows only for local notes.
            if (chapterId == 0) {
                pbCash.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnShare) {
            goShare();
        }
    }

    /**
     * 分享内容
     */
    private void goShare() {
        // Reads the note again so the share data matches its stored state. Synced notes share a
        // preview link, with a 150x150 thumbnail suffix added to the image URL when there is an
        // image. Unsynced notes share only the title. If no note is found, the popup still opens
        // with whatever data it held before.
        note = daoManager.findNote(localId);
        if (note != null) {
            if (note.getSyncId() > 0) {
                if (note.getNoteImage() != null && note.getNoteImage().getImage() != null) {
                    shareView.setShareData(note.getTitle(), "preview?id=" + note.getSyncId(), note.getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150");
                } else {
                    shareView.setShareData(note.getTitle(), "preview?id=" + note.getSyncId());
                }
            } else {
                shareView.setShareData(note.getTitle());
            }
        }
        new XPopup.Builder(this)
                .asCustom(shareView)
                .show();
    }

    @Override
    public void onSuccess() {
        // Reports the share to the server with code 1, but only for notes that have a sync id.
        if (note != null && note.getSyncId() > 0) {
            sendParams(apiAskService.shareChapter(note.getSyncId(), 1), LoadingUtils.NOLOAD);
        }
    }

    @Override
    public void onError(UiError uiError) {

    }

    @Override
    public void onComplete(Object response) {
        // A null response counts as a failure. A response without "ret" shows nothing. Unparseable
        // JSON is only logged.
        if (response == null) {
            ToastUtils.show(this, "分享失败！");
            return;
        }
        try {
            JSONObject result = new JSONObject(response.toString());
            if (result.has("ret")) {
                if (result.getString("ret").equals("0")) {
                    ToastUtils.show(this, "分享成功");
                    if (note != null && note.getSyncId() > 0) {
                        // After Tencent reports ret "0", a synced note is reported again, this
                        // time with code 2.
                        sendParams(apiAskService.shareChapter(note.getSyncId(), 2), LoadingUtils.NOLOAD);
                    }
                } else {
                    ToastUtils.show(this, "分享失败！");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {
        ToastUtils.show(this, "取消分享！");
    }

    /**
     * 执行js，页面未就绪时延迟重试
     *
     * @param trigger
     */
    protected void exec(final String trigger) {
        // Retries every 100 ms with no limit until isReady. Each retry posts a new runnable, and
        // onDestroy clears the handler to end the chain.
        if (this.isReady) {
            this.execJavaScript(trigger);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exec(trigger);
                }
            }, 100);
        }
    }

    /**
     * 加载js
     *
     * @param script
     */
    private void execJavaScript(final String script) {
        // The prefix parses as a JavaScript label, so the script after it runs unchanged.
        String url = "javascript:" + script;
        webPre.evaluateJavascript(url, null);
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        // Other body types keep what at 0, which the switch ignores. All results pass through
        // handleMessage, so view updates stay in one place.
        msg = new Message();
        if (response.body() instanceof ChapterDetailsBean) {
            msg.what = 1;
        } else if (response.body() instanceof WlBean) {
            msg.what = 2;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    /**
     * Created without a Looper argument, so it runs on the thread that builds the activity.
     * executeCallback only posts messages here and does not touch views itself.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 章节信息
                    chapterDetailsBean = (ChapterDetailsBean) msg.obj;
                    // Only a stateCode of 0 with data continues to the file fetch. Any other reply
                    // does nothing.
                    if (chapterDetailsBean != null && chapterDetailsBean.getStateCode() == 0) {
                        if (chapterDetailsBean.getData() != null) {
                            getHtml(chapterDetailsBean.getData());
                        }
                    }
                    break;
                case 2:
                    // 网页内容
                    wlBean = (WlBean) msg.obj;
                    // A missing body closes the preview with a toast. In both cases the loading
                    // indicator is then dismissed.
                    if (wlBean != null) {
                        setHtml(wlBean.getHtml());
                    } else {
                        ToastUtils.show(WebPreviewActivity.this, "数据丢失");
                        finish();
                    }
                    disMissLoading();
                    break;
                case EXPORTWORD:
                    // 导出Word
                    saveDoc();
                    break;
                case EXPORTIMG:
                    saveImage();
                    break;
                case SHARE:
                    btnShare.setVisibility(View.VISIBLE);
                    break;
                // Opens the local file list at type 1 with the same title-based .docx name that
                // saveDoc wrote.
                case ExportDocxUtils.EXPORTSUCCESS:
                    // 导出Word成功
                    disMissProgress();
                    intent = new Intent(WebPreviewActivity.this, LocalManagerActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("name", note.getTitle() + ".docx");
                    Jump(intent);
                    finish();
                    break;
                case ExportDocxUtils.EXPORTFAIL:
                    // 导出失败
                    disMissProgress();
                    ToastUtils.show(WebPreviewActivity.this, "导出失败，可能数据损坏！");
                    finish();
                    break;
            }
        }
    };

    /**
     * 获取网络地址
     *
     * @param chapterBean
     */
    private void getHtml(ChapterBean chapterBean) {
        // The chapter's file supplies both the base URL for wlApiService and the file path. The
        // current time in milliseconds is sent so each fetch differs. The WlBean reply becomes
        // message 2. Without a file or base URL, nothing is requested.
        if (chapterBean.getFile() != null && chapterBean.getFile().getBase_url() != null) {
            initWlApi(chapterBean.getFile().getBase_url().getBaseUrl());
            sendParams(wlApiService.getFileHtml(chapterBean.getFile().getFileUrl(), System.currentTimeMillis()), LoadingUtils.NOLOAD);
        }
    }

    /**
     * 网页回调
     *
     * @param method
     * @param html
     */
    @JavascriptInterface
    public void executeCallback(String method, String html) {
        // Only "setHtml" acts. Type 0 shows the share button after 200 ms. Type 1 reports the
        // export for synced notes and starts saveDoc after 500 ms. Other types ignore it.
        if (method.equals("setHtml")) {
            switch (type) {
                case 0:
                    // 分享到互联网
                    handler.sendEmptyMessageDelayed(SHARE, 200);
                    break;
                case 1:
                    // 导出Word
                    if (note != null && note.getSyncId() > 0) {
                        sendParams(apiAskService.exportChapter(note.getSyncId(), "Word"), LoadingUtils.NOLOAD);
                    }
                    handler.sendEmptyMessageDelayed(EXPORTWORD, 500);
                    break;
            }
        }
    }

    // 导出Word
    private void saveDoc() {
        // An existing file with the same title is deleted first, so exporting again replaces it.
        String path = EditUtils.getFileWordPath() + note.getTitle() + ".docx";
        if (FileUtils.isFileExist(path)) {
            FileUtils.deleteFile(path);
        }
        try {
            StringBuilder html = new StringBuilder();
            String srcHtml = EditUtils.getSrcHtml(note);
            // Wraps the note's source HTML in a full document, inside an editor div with the
            // editor stylesheet linked, before conversion.
            html.append("<!DOCTYPE html>")
                    .append("<html lang=\"en\">")
                    .append("<head>")
                    .append("<meta charset=\"UTF-8\">")
                    .append("<title>简签</title>")
                    .append("<link rel=\"stylesheet\" href=\"http://www.cssjs.example/jqeditor.css\">")// css地址
                    .append("</head>")
                    .append("<body>")
                    .append("<div id=\"editor\">")
                    .append(srcHtml)
                    .append("</div></body></html>");

            // 加载网络图片
            List<String> imgList = HtmlUtils.getImgStr(html.toString());
            // The context is set before the conversion. The handler is passed so the result can
            // come back through the EXPORTSUCCESS and EXPORTFAIL cases.
            ExportDocxUtils.setContext(this);
            JsoupAnalysisUtils.runHtml(html.toString(), path, handler, imgList);
        } catch (Exception e) {
            // Only exceptions thrown synchronously land here. They close the dialog and the
            // activity.
            disMissProgress();
            ToastUtils.show(WebPreviewActivity.this, "导出失败，数据不符合导出标准！");
            finish();
        }
    }

    private void saveImage() {
        try {
            // Captures the web view as a bitmap. The file is written only if a bitmap was made,
            // but the file list opens with the image name in either case.
            Bitmap bmpShare = viewShot(webPre);
            String imageName = note.getTitle() + ".jpg";
            if (bmpShare != null) {
                FileUtils.writeFile(EditUtils.getFileImagePath() + imageName, bmpShare);
            }
            intent = new Intent(WebPreviewActivity.this, LocalManagerActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("name", imageName);
            Jump(intent);
            finish();

        } catch (Exception e) {
        } finally {
            // Runs whether the capture succeeds or throws, so the progress dialog never stays
            // open.
            disMissProgress();
        }
    }

    /**
     * 截图
     *
     * @param view
     * @return 返回截取的图片
     */
    public Bitmap viewShot(View view) {
        if (view == null) {
            return null;
        }
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        // An UNSPECIFIED spec of 0 lets the view report its full desired size rather than its
        // on-screen bounds.
        int builderSepc = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(builderSepc, builderSepc);
        // 根据构建好的参数去构建bitmap
        if (view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0) {
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            Bitmap b = null;
            try {
                // 创建bitmap
                b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                System.gc();
                try {
                    // 创建bitmap
                    b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError retryError) {
                    // If the second attempt also fails, the caller gets null, the same result as a
                    // view with zero size.
                    return null;
                }
            }
            // 创建canvas对象将bitmap填充进去
            Canvas canvas = new Canvas(b);
            Paint paint = new Paint();
            // 将图片填充进去
            canvas.drawBitmap(b, 0, b.getHeight(), paint);
            // 将view填充进去
            view.draw(canvas);
            // 将一个view转换为bitmap成功
            return b;
        } else {
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending exec retries and delayed SHARE or export messages so they never run after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (WXEntryActivity.shareListener == this) {
            WXEntryActivity.shareListener = null;
        }
        if (webPre != null)
            webPre.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Passes the new intent to the XWalkView.
        if (webPre != null)
            webPre.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11103 || resultCode == RESULT_OK) {
            // Hands the result to Tencent, which then calls onComplete, onError or onCancel on
            // this activity.
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
        if (webPre != null)
            webPre.onActivityResult(requestCode, resultCode, data);
    }
}
