/*
 * Shows a note's HTML in a local preview page inside a WebView, then exports it as a Word file or
 * a JPG image, or offers it for sharing, depending on the "type" extra. The HTML comes from the
 * local database when only localId is set. When chapterId is set, it comes from two chained
 * network calls instead: the chapter details, then the file HTML. Network responses, export
 * results and delayed steps all go through the one main-thread handler. setHtml waits in exec
 * until the page has loaded, and the page then calls executeCallback through the "EQ" interface to
 * start the export or share step.
 */
package org.privevio.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import cn.org.privevio.wordone.R;
import cn.org.privevio.wordone.wxapi.WXEntryActivity;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.longtu.base.util.FileUtils;
import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.lxj.xpopup.XPopup;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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
import org.privevio.lib.utils.HtmlStr;
import org.privevio.lib.utils.HtmlUtils;
import org.privevio.lib.utils.JsoupAnalysisUtils;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.view.ShareView;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ExprotImgActivity extends BaseActivity implements ShareListener, IUiListener {

    private ChapterDetailsBean chapterDetailsBean;
    private WlBean wlBean;
    private Note note;
    /**
     * Database id of a local note, 0 when the extra is absent; it is used only when chapterId is
     * not positive.
     */
    private long localId;
    /**
     * A positive value selects the remote path and takes precedence over localId in setNoteHtml.
     */
    private long chapterId;
    /**
     * 0 means share, 1 means Word, 2 means image, as dispatched in executeCallback; the default of
     * -1, or any other value, does nothing once the content is set.
     */
    private int type;
    private String title;
    /**
     * Handler codes posted by executeCallback after the page reports its content, kept apart from
     * 1 and 2, which carry network responses.
     */
    private static final int EXPORTIMG = 1002;
    private static final int EXPORTWORD = 1001;
    private static final int SHARE = 1003;

    private AgentWeb mAgentWeb;
    private RelativeLayout layout_web;
    private Button btnShare;
    private ShareView shareView;
    private DaoManager daoManager;
    private Message msg;
    /**
     * Set only by onPageFinished; while it is false, exec keeps re-posting instead of running
     * JavaScript.
     */
    private boolean isReady = false;
    /**
     * Loaded in both branches of initDatas; onPageFinished compares the finished URL against it.
     */
    private static final String SETUP_HTML = "file:///android_asset/preview.html";
    /**
     * Name under which this activity is exposed to page JavaScript, so the page can reach
     * executeCallback.
     */
    private static final String JS_CALLBACK = "EQ";
    /**
     * Created on the main thread with the no-argument constructor, so every case runs on the UI
     * thread, including the ones posted from the JavaScript bridge thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                // First step of the remote path: only stateCode 0 with data continues to the file
                // request, and any other response is ignored without a message.
                case 1:
                    chapterDetailsBean = (ChapterDetailsBean) message.obj;
                    if (chapterDetailsBean != null) {
                        if (chapterDetailsBean.getStateCode() == 0 && chapterDetailsBean.getData() != null) {
                            getHtml(chapterDetailsBean.getData());
                        }
                    }
                    break;
                // Second step of the remote path: the HTML is pushed to the page, or the activity
                // closes when the body is missing.
                case 2:
                    wlBean = (WlBean) message.obj;
                    if (wlBean != null) {
                        setHtml(wlBean.getHtml());
                    } else {
                        ToastUtils.show(ExprotImgActivity.this, "数据丢失");
                        finish();
                    }
                    disMissLoading();
                    break;
                // Word export failed
                case ExportDocxUtils.EXPORTFAIL:
                    disMissProgress();
                    ToastUtils.show(ExprotImgActivity.this, "导出失败，可能数据损坏！");
                    finish();
                    break;
                // Reached 500 ms after the page confirms its content for type 1.
                case EXPORTWORD:
                    saveDoc();
                    break;
                case EXPORTIMG:
                    saveImage();
                    break;
                // Type 0 only reveals the share button, and only once the page holds the content.
                case SHARE:
                    btnShare.setVisibility(View.VISIBLE);
                    break;
                // Word export finished
                case ExportDocxUtils.EXPORTSUCCESS:
                    disMissProgress();
                    // Type 1 tells LocalManagerActivity to show a Word file, named title + ".docx"
                    // to match the path saveDoc wrote.
                    intent = new Intent(ExprotImgActivity.this, LocalManagerActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("name", note.getTitle() + ".docx");
                    Jump(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 保存图片
     */
    private void saveImage() {
        // Captures the whole WebView and writes it as title + ".jpg" under the image directory.
        // When viewShot returns null, no file is written, but it still navigates with that name.
        // The finally block dismisses the progress dialog on both outcomes.
        try {
            Bitmap bitmap = viewShot(mAgentWeb.getWebCreator().getWebView());
            String name = note.getTitle() + ".jpg";
            if (bitmap != null) {
                FileUtils.writeFile(EditUtils.getFileImagePath() + name, bitmap);
            }
            intent = new Intent(ExprotImgActivity.this, LocalManagerActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("name", name);
            Jump(intent);
            finish();
        } catch (Exception e) {
            ToastUtils.show(ExprotImgActivity.this, "导出失败！");
            finish();
        } finally {
            disMissProgress();
        }
    }

    /**
     * Measures with UNSPECIFIED specs, so the view reports its full content size rather than its
     * on-screen size, and the whole page fits in one bitmap. It returns null for a null view, a
     * zero measured size, or two failed allocations. ARGB_8888 takes 4 bytes per pixel, so a 1080
     * by 8000 page needs about 34.6 MB.
     */
    public Bitmap viewShot(View view) {
        if (view == null) {
            return null;
        }
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        if (view.getMeasuredWidth() > 0 && view.getMeasuredHeight() > 0) {
            Bitmap bitmap;
            try {
                bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                // Asks for garbage collection once, then retries the allocation a single time
                // before giving up.
                System.gc();
                try {
                    bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                            Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError retryError) {
                    return null;
                }
            }
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, 0, bitmap.getHeight(), paint);
            // Renders the full measured view onto the canvas backed by the returned bitmap.
            view.draw(canvas);
            return bitmap;
        }
        return null;
    }

    /**
     * 保存doc
     */
    private void saveDoc() {
        // An existing file with the same title at this path is removed first, so the export starts
        // from no file.
        String path = EditUtils.getFileWordPath() + note.getTitle() + ".docx";
        if (FileUtils.isFileExist(path)) {
            FileUtils.deleteFile(path);
        }
        try {
            // Wraps the note's HTML in a complete document with an "editor" div, so the converter
            // parses the same structure the editor page uses.
            String html = "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"UTF-8\"><title>简签</title>" +
                    "<link rel=\"stylesheet\" href=\"http://static.example/jqeditor.css\"></head><body><div id=\"editor\">" +
                    EditUtils.getSrcHtml(note) + "</div></body></html>";
            // Image sources are pulled out of the wrapped HTML beforehand and passed with it to
            // the converter.
            List<String> imgLists = HtmlUtils.getImgStr(html);
            ExportDocxUtils.setContext(this);
            // The converter reports back through the handler, with EXPORTSUCCESS or EXPORTFAIL.
            JsoupAnalysisUtils.runHtml(html, path, handler, imgLists);
        } catch (Exception e) {
            // Only exceptions thrown synchronously land here; asynchronous failures come back as
            // message EXPORTFAIL.
            disMissProgress();
            ToastUtils.show(ExprotImgActivity.this, "导出失败，数据不符合导出标准！");
            finish();
        }
    }

    /**
     * Needs both a file and its base URL, and otherwise does nothing. initWlApi re-targets the
     * service at that base URL before getFileHtml is called, with the current time as the second
     * argument. The response returns through onSuccess as code 2.
     */
    private void getHtml(ChapterBean chapterBean) {
        if (chapterBean.getFile() != null) {
            if (chapterBean.getFile().getBase_url() != null) {
                initWlApi(chapterBean.getFile().getBase_url().getBaseUrl());
                sendParams(wlApiService.getFileHtml(chapterBean.getFile().getFileUrl(), System.currentTimeMillis()), LoadingUtils.NOLOAD);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the share button is handled here.
        switch (v.getId()) {
            case R.id.btnShare:
                goShare();
        }
    }

    /**
     * Reloads the note from the database on every tap, then chooses one of three payloads. A
     * synced note with an image gets its title, preview path and a thumbnail URL with a 150 by 150
     * resize suffix. A synced note without an image gets its title and preview path, and an
     * unsynced note gets only its title. The popup is shown even when no note is found.
     */
    private void goShare() {
        note = daoManager.findNote(localId);
        if (note != null) {
            if (note.getSyncId() > 0) {
                if (note.getNoteImage() != null && note.getNoteImage().getImage() != null) {
                    shareView.setShareData(note.getTitle(), "preview?id=" + note.getSyncId(),
                            note.getNoteImage().getImage().getImgUrl() + "?imageView2/1/w/150/h/150");
                } else {
                    shareView.setShareData(note.getTitle(), "preview?id=" + note.getSyncId());
                }
            } else {
                shareView.setShareData(note.getTitle());
            }
        }
        new XPopup.Builder(ExprotImgActivity.this)
                .asCustom(shareView)
                .show();
    }

    @Override
    public void setContentView() {
        // enableSlowWholeDocumentDraw must run before any WebView is created, so it precedes
        // inflating the layout; it lets viewShot draw parts of the page that are off screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_exprot_img);
    }

    @Override
    public void initViews() {
        layout_web = (RelativeLayout) findViewById(R.id.layout_web);
        btnShare = (Button) findViewById(R.id.btnShare);
        shareView = new ShareView(ExprotImgActivity.this);
    }

    @Override
    public void initDatas() {
        // The defaults are -1 for type and 0 for both ids.
        type = getIntent().getIntExtra("type", -1);
        title = getIntent().getStringExtra("title");
        localId = getIntent().getLongExtra("localId", 0);
        chapterId = getIntent().getLongExtra("chapterId", 0);
        daoManager = DaoManager.getInstance(this);
        // The two builders differ only in the indicator. The chapter path closes it, while the
        // local path uses a theme-coloured bar and dismisses loading at once, since it makes no
        // network call.
        if (chapterId > 0) {
            mAgentWeb = AgentWeb.with(this)
                    .setAgentWebParent(layout_web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                    .closeIndicator()
                    .setWebChromeClient(new WebChromeClient())
                    .setWebViewClient(createWebviewClient())
                    .setMainFrameErrorView(org.privevio.lib.R.layout.agentweb_error_page, -1)
                    .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                    .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                    .interceptUnkownUrl() //拦截找不到相关页面的Scheme
                    .createAgentWeb()
                    .ready()
                    .go(SETUP_HTML);
        } else {
            disMissLoading();
            mAgentWeb = AgentWeb.with(this)
                    .setAgentWebParent(layout_web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                    .useDefaultIndicator(ContextCompat.getColor(this, SharedUtils.getThemeColor(this)))
                    .setWebChromeClient(new WebChromeClient())
                    .setWebViewClient(createWebviewClient())
                    .setMainFrameErrorView(org.privevio.lib.R.layout.agentweb_error_page, -1)
                    .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                    .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                    .interceptUnkownUrl() //拦截找不到相关页面的Scheme
                    .createAgentWeb()
                    .ready()
                    .go(SETUP_HTML);
        }

        mAgentWeb.getWebCreator().getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        mAgentWeb.getWebCreator().getWebView().setVerticalScrollBarEnabled(false);
        // Registers this activity under JS_CALLBACK, so page script can call executeCallback.
        mAgentWeb.getJsInterfaceHolder().addJavaObject(JS_CALLBACK, this);
        if (!StringUtils.isEmpty(title)) {
            setTitle(title);
        }
        // Stays hidden until executeCallback posts SHARE for type 0.
        btnShare.setVisibility(View.GONE);
        // The dialog is dismissed by saveImage, by EXPORTSUCCESS or EXPORTFAIL, or by the catch
        // block in saveDoc.
        if (type == 1) {
            initProgressDialog("导出Word中...");
            showProgress();
        } else if (type == 2) {
            initProgressDialog("导出图片中...");
            showProgress();
        }
    }

    @Override
    public void setDatas() {
        setNoteHtml();
    }

    /**
     * chapterId wins over localId, and with both at 0 nothing is loaded. A note with empty HTML
     * sends nothing to the page, so no export or share step is triggered.
     */
    private void setNoteHtml() {
        if (chapterId > 0) {
            getChapter();
        } else {
            if (localId > 0) {
                note = daoManager.findNote(localId);
                if (note != null) {
                    if (!StringUtils.isEmpty(note.getHtml())) {
                        setHtml(note.getHtml());
                    }
                } else {
                    ToastUtils.show(ExprotImgActivity.this, "数据不存在");
                }
            }
        }
    }

    private void getChapter() {
        // The response comes back through onSuccess as handler code 1.
        sendParams(apiAskService.detailsChapter(chapterId, getString(com.lxj.xpopup.R.string.app_name) + UserContants.TAG), LoadingUtils.NOLOAD);
    }

    /**
     * 设置内容
     *
     * @param content
     */
    private void setHtml(String content) {
        //替换'、\和换行防止js执行异常
        exec("RICHEditor.setHTML('" + HtmlStr.toJsString(content.replaceAll("'", "&apos;")) + "')");
    }

    @Override
    public void setListener() {
        // A static listener; onDestroy clears it only while it still points at this instance.
        WXEntryActivity.shareListener = this;
        btnShare.setOnClickListener(this);
        shareView.setIUiListener(this);
    }

    private EditorWebViewClient createWebviewClient() {
        return new EditorWebViewClient();
    }

    private class EditorWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // isReady is true only when the finished URL matches the setup page, ignoring case;
            // any other page finishing sets it false again, so exec waits.
            isReady = url.equalsIgnoreCase(SETUP_HTML);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returns false, leaving the load to the WebView, only when UTF-8 decoding throws;
            // otherwise it uses the default client handling.
            try {
                URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return false;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onSuccess() {
        // Reports a completed share with code 1, for synced notes only.
        if (note != null && note.getSyncId() > 0) {
            sendParams(apiAskService.shareChapter(note.getSyncId(), 1), LoadingUtils.NOLOAD);
        }
    }

    /**
     * The response is parsed as JSON, and a "ret" of "0" counts as success, which is reported with
     * code 2. A response without "ret" produces no message, and a parse failure is only logged.
     */
    @Override
    public void onComplete(Object response) {
        if (null == response) {
            ToastUtils.show(ExprotImgActivity.this, "分享失败！");
            return;
        }
        JSONObject jsonResponse = null;
        try {
            jsonResponse = new JSONObject(response.toString());
            if (jsonResponse.has("ret")) {
                int ret = jsonResponse.getString("ret").equals("0") ? 1 : -1;

                if (ret == 1) {
                    ToastUtils.show(ExprotImgActivity.this, "分享成功");
                    if (note.getSyncId() > 0) {
                        sendParams(apiAskService.shareChapter(note.getSyncId(), 2), LoadingUtils.NOLOAD);
                    }
                } else {
                    ToastUtils.show(ExprotImgActivity.this, "分享失败！");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(UiError uiError) {

    }

    @Override
    public void onCancel() {
        ToastUtils.show(ExprotImgActivity.this, "取消分享！");
    }

    /**
     * Polls every 100 ms until isReady, with no limit on attempts. Pending retries are dropped by
     * removeCallbacksAndMessages in onDestroy.
     */
    protected void exec(final String trigger) {
        if (isReady) {
            mAgentWeb.getJsAccessEntrace().quickCallJs(trigger);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exec(trigger);
                }
            }, 100L);
        }
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        msg = new Message();
        if (response.body() instanceof ChapterDetailsBean) {
            msg.what = 1;
        } else if (response.body() instanceof WlBean) {
            msg.what = 2;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void executeCallback(String cmd, final String message) {
        if (cmd.equals("setHtml")) {
            if (type == 2) {
                if (note != null && note.getSyncId() > 0) {
                    sendParams(apiAskService.exportChapter(note.getSyncId(), "Photo"), LoadingUtils.NOLOAD);
                }
                handler.sendEmptyMessageDelayed(EXPORTIMG, 500);
            } else if (type == 1) {
                if (note != null && note.getSyncId() > 0) {
                    sendParams(apiAskService.exportChapter(note.getSyncId(), "Word"), LoadingUtils.NOLOAD);
                }
                handler.sendEmptyMessageDelayed(EXPORTWORD, 500);
            } else if (type == 0) {
                handler.sendEmptyMessageDelayed(SHARE, 200);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stops exec's re-posting and any pending export message
        handler.removeCallbacksAndMessages(null);
        // The WebView is destroyed after pending handler work is removed, so no queued exec or
        // capture reaches it afterwards.
        mAgentWeb.getWebCreator().getWebView().destroy();
        // Cleared only when it is still this instance, so a listener registered by a newer
        // activity is left in place.
        if (WXEntryActivity.shareListener == this) {
            WXEntryActivity.shareListener = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either condition forwards the result to the Tencent SDK, which calls back into this
        // listener.
        if (requestCode == 11103 || resultCode == RESULT_OK) {
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
    }
}
