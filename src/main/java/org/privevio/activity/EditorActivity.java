/*
 * Runs the note editor: it loads a note from the local database by localNoteId or, when a
 * chapterId is given, from the server through editChapter, and shows its html in an EditorWebView.
 * Retrofit replies (onSuccess/onFailure), the OkHttp callback, EventBus events and timers all
 * become Messages for the main-thread handler, so note and UI updates from them happen there. A
 * save begins by asking the web editor for its html. The answer comes back through executeHtml or
 * inputHtml, which post NoteEventModel events on EventBus. The goBack/goSave/goShare/goUserLeave
 * flags record what triggered the request and what should follow it.
 */
package org.privevio.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.org.privevio.wordone.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.longtu.base.util.FileUtils;
import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.privevio.lib.base.BaseApplication;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.ChapterBean;
import org.privevio.lib.bean.ChapterDelBean;
import org.privevio.lib.bean.ChapterSeeBean;
import org.privevio.lib.bean.EditChapterBean;
import org.privevio.lib.bean.EditNoteEventMsg;
import org.privevio.lib.bean.RecoveryBean;
import org.privevio.lib.bean.WlBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.dao.Images;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.dao.NoteImages;
import org.privevio.lib.dialog.UpNewDialog;
import org.privevio.lib.listener.UpListener;
import org.privevio.lib.utils.EditUtils;
import org.privevio.lib.utils.ExportDocxUtils;
import org.privevio.lib.utils.HtmlStr;
import org.privevio.lib.utils.HtmlUtils;
import org.privevio.lib.utils.InstallUtils;
import org.privevio.lib.utils.JsoupAnalysisUtils;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.NetworkUtils;
import org.privevio.lib.utils.NoteUtils;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.TimeUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.listener.EditorMoreListener;
import org.privevio.view.EditorInfoView;
import org.privevio.view.MoreEditorView;
import org.privevio.web.EditorFooterView;
import org.privevio.web.EditorWebView;
import org.privevio.web.listener.EditCallback;
import org.privevio.web.listener.EditFooterListener;
import org.privevio.web.listener.JsCallbackReceiver;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The footer toolbar, the web editor's JS bridge, the more-menu view and the upgrade dialog all
 * call straight into the listener methods below.
 */
public class EditorActivity extends BaseActivity implements EditFooterListener, EditCallback, EditorMoreListener, UpListener {

    /**
     * Holds focus until the EDITREQUESTFOCUS message moves it to the web editor and makes this
     * field unfocusable. setDatas focuses it first for an empty local note.
     */
    private EditText etRequ;
    private static final String WORDLINEIMGURL = "http://img.notes-cdn.example/";
    private ConstraintLayout editorContent;
    private EditorWebView webEditor;
    private int bottomHeight = 0;
    /**
     * Each flag is set to 1 just before webEditor.getHtml(), so executeHtml can tell what asked
     * for the html. The flags are copied into the save event and then reset to 0 at the end of
     * executeHtml.
     */
    private int goBack = 0, goSave = 0, goShare = 0, goUserLeave = 0;
    /**
     * Static, so it outlives this activity: after the first setDatas in the process, export() is
     * not run again.
     */
    private static boolean exportBool;
    private List<LocalMedia> selectList = new ArrayList<>();
    /**
     * Latest html known to the activity, from setHTML, executeHtml or inputHtml. It feeds the
     * share length check, the empty-note check in onShareExport and delSave.
     */
    private String currentHtml = "";
    /**
     * Tags the pending Retrofit call. "getFileHtml" routes a null body to handler case 2, and
     * "seeChapter" makes a failure restore the secret switch. onSuccess resets it to "" after
     * every reply.
     */
    private String apiName = "";
    private WlBean wlBean;
    private EditorFooterView editorFooter;
    private DaoManager daoManager;
    private Note note;
    /**
     * Local database id of the note; 0 when the intent has none. Case 2 replaces it with the id
     * returned by syncLocal.
     */
    private Long localNoteId;
    /**
     * Server id of the note; 0 means it is not on the server yet. SAVECHAPTER fills it once the
     * saved note has a syncId.
     */
    private Long chapterId;
    private EditChapterBean editChapterBean;
    private ChapterSeeBean chapterSeeBean;
    private ChapterDelBean chapterDelBean;
    private NoteEventModel noteEvent;
    /**
     * Secret flag as last confirmed: 1 is on, 0 is off. onSee compares requests against it so that
     * no request is sent when nothing changes.
     */
    private int see = 0;
    private static final int ACTION_REQUEST_EDITIMAGE = 9;
    /**
     * Handler codes. 1 to 4 stand for the response body types mapped in onSuccess, and case 2009
     * reuses the history screen's request code.
     */
    private static final int DISSPROGRESS = 1002, TOASTWHAT = 1003, SAVECHAPTER = 1004, DELAYTIME = 1005, SHARESUCCESS = 1006, UPDATENOTESTATUS = 1007, EDITREQUESTFOCUS = 1001;
    /**
     * Shared by onSuccess, showToast and the OkHttp callback. Each of them assigns a fresh Message
     * before sending, so no Message is sent twice.
     */
    private Message msg;
    private BasePopupView morePopup, infoPopup;
    private MoreEditorView moreEditorView;
    /**
     * Static flag that stays true from initDatas until onDestroy.
     */
    public static boolean isEditNote;
    /**
     * Throttle flag for inputHtml: while true, typing callbacks only update currentHtml.
     * UPDATENOTESTATUS clears it.
     */
    private boolean noteUpdateStatus = false;
    /**
     * Id of the history entry chosen on NoteHistoryActivity, stored in onActivityResult and read
     * by handler case 2009.
     */
    private long historyLocalId;
    private EditorInfoView editorInfoView;
    private UpNewDialog upNewDialog;

    /**
     * Server replies, worker threads and delayed timers all end here, so every change to note, see
     * and the views runs on one thread in message order.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Reply to editChapter. Only state code 0 with data counts as success; any
                    // other outcome closes the editor.
                    editChapterBean = (EditChapterBean) msg.obj;
                    if (editChapterBean != null) {
                        if (editChapterBean.getStateCode() == 0 && editChapterBean.getData() != null) {
                            SyncServiceChapter(editChapterBean.getData());
                            // The server's secret flag takes priority at load and switches the
                            // menu on.
                            if (editChapterBean.getData().getSee() == 1) {
                                see = 1;
                                moreEditorView.setSecretStatus(true);
                            }
                        } else {
                            // A failed chapter lookup removes the local copy matching localNoteId,
                            // looking it up first when note is still null, and then finishes with
                            // the server's message.
                            if (localNoteId > 0 && note == null) {
                                note = daoManager.findNote(localNoteId);
                            }
                            if (note != null) {
                                daoManager.deleteNote(note);
                            }
                            ToastUtils.show(EditorActivity.this, editChapterBean.getMsg());
                            finish();
                        }
                    } else {
                        ToastUtils.show(EditorActivity.this, "请求数据失败");
                        finish();
                    }
                    break;
                case 2:
                    // Server html for the chapter. It arrives from getHtml's OkHttp callback, or
                    // as a null body from getFileHtml. Both are only requested through case 1, so
                    // editChapterBean is already set here.
                    wlBean = (WlBean) msg.obj;
                    if (wlBean != null) {
                        // syncLocal merges the server data and html into the local note and
                        // returns its id. A value of 0 or less counts as failure and closes the
                        // editor.
                        localNoteId = daoManager.syncLocal(note, editChapterBean.getData(), wlBean.getHtml());
                        if (localNoteId > 0) {
                            if (note == null) {
                                note = daoManager.findNote(localNoteId);
                            }
                            // A history snapshot is stored before the html is shown with init 1,
                            // and the progress dialog closes 200 ms later.
                            daoManager.saveHistoryNote(note);
                            setHTML(wlBean.getHtml(), 1);
                            sendEmptyMessageDelayed(DISSPROGRESS, 200);
                        } else {
                            ToastUtils.show(EditorActivity.this, "数据请求失败");
                            finish();
                        }
                    } else {
                        ToastUtils.show(EditorActivity.this, "数据丢失");
                        finish();
                    }
                    break;
                case 3:
                    // Reply to seeChapter. On an error the switch returns to the old state, the
                    // opposite of temSee. On success the note and see take temSee.
                    chapterSeeBean = (ChapterSeeBean) msg.obj;
                    if (chapterSeeBean != null) {
                        if (chapterSeeBean.getStateCode() != 0) {
                            ToastUtils.show(EditorActivity.this, chapterSeeBean.getMsg());
                            moreEditorView.setSecretStatus(temSee == 1 ? false : true);
                        } else {
                            daoManager.setNoteSee(note, temSee);
                            see = temSee;
                        }
                    }
                    break;
                case 4:
                    // Reply to delChapter. The server message is always shown, but the DELETENOTE
                    // event, delSave and finish run only on state code 0.
                    chapterDelBean = (ChapterDelBean) msg.obj;
                    if (chapterDelBean != null) {
                        ToastUtils.show(EditorActivity.this, chapterDelBean.getMsg());
                        if (chapterDelBean.getStateCode() == 0) {
                            noteEvent = new NoteEventModel();
                            noteEvent.type = NoteUtils.DELETENOTE;
                            noteEvent.localNoteId = note.getId();
                            EventBus.getDefault().post(noteEvent);
                            delSave();
                            finish();
                        }
                    }
                    break;
                case EDITREQUESTFOCUS:
                    // Sent 800 ms after setDatas, so the web editor takes focus away from etRequ
                    // once it has loaded.
                    webEditor.requestFocus();
                    etRequ.setFocusable(false);
                    break;
                case 2009:
                    // Restores the chosen history html into the editor and the note, and then
                    // reports the restore to the server when the note is on it.
                    HistoryNote historyNote = daoManager.findHistoryNote(historyLocalId);
                    if (historyNote != null) {
                        setHTML(historyNote.getHtml(), 0);
                        daoManager.recoveryNote(historyNote, note);
                        // The restore is reported with the server id only when the note has a
                        // syncId; a local-only note is just restored locally.
                        long id = 1;
                        if (note.getSyncId() > 0) {
                            id = note.getSyncId();
                            Call<RecoveryBean> call = apiAskService.recovery(id, 0);
                            sendParams(call, LoadingUtils.NOLOAD);
                        }
                    }
                    // Runs even when the history entry is not found, so the progress dialog from
                    // onActivityResult always closes.
                    sendEmptyMessageDelayed(DISSPROGRESS, 200);
                    break;
                case DISSPROGRESS:
                    disMissProgress();
                    break;
                case SAVECHAPTER:
                    // Sent 3000 ms after the first save of a new note. It re-reads the note and,
                    // once that note has a syncId, adopts it as chapterId for the more-menu.
                    note = daoManager.findNote(localNoteId);
                    if (note != null && note.getSyncId() > 0) {
                        chapterId = note.getSyncId();
                        moreEditorView.setChapterId(chapterId);
                    }
                    break;
                case TOASTWHAT:
                    ToastUtils.show(EditorActivity.this, msg.obj.toString());
                    break;
                case DELAYTIME:
                    // Ends the 1000 ms window opened by setHTML, after which editor callbacks are
                    // handled again.
                    delay = false;
                    break;
                case UPDATENOTESTATUS:
                    // Ends the 200 ms inputHtml throttle window.
                    noteUpdateStatus = false;
                    break;
                case SHARESUCCESS:
                    // Sent when a SUCCESS event reaches onEventThread, opening the preview of the
                    // saved note.
                    goPreview();
            }
        }
    };

    /**
     * Opens the preview (type 0) for the note identified by localNoteId.
     */
    private void goPreview() {
        intent = new Intent(EditorActivity.this, WebPreviewActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("title", getString(R.string.preview));
        intent.putExtra("localId", localNoteId);
        Jump(intent);
    }

    /**
     * Decides whether the local copy or the server copy is shown for a chapter. Without a local
     * note the server copy is always fetched.
     */
    private void SyncServiceChapter(ChapterBean chapterBean) {
        if (localNoteId > 0 && note == null) {
            note = daoManager.findNote(localNoteId);
        }
        if (note != null) {
            //判断什么时候服务器 超过30s
            if (TimeUtils.dateToTimestamp(chapterBean.getUpdateTime()) - note.getUpdateTime() > 30) {
                SyncHtmlToLocal(chapterBean);
            } else {
                // Keeping the local copy: a syncStatus of 1 copies its html into the static
                // DaoManager.recordHtml, and a file with syncStatus 1 sets recordSyncFile.
                if (note.getSyncStatus() == 1) {
                    //同步记录
                    DaoManager.recordHtml = note.getHtml();
                }
                if (note.getFiles() != null && note.getFiles().getSyncStatus() == 1) {
                    DaoManager.recordSyncFile = 1;
                }
                setHTML(note.getHtml(), 1);
                handler.sendEmptyMessageDelayed(DISSPROGRESS, 200);
            }
        } else {
            SyncHtmlToLocal(chapterBean);
        }
    }

    /**
     * Fetches the server html for a chapter. Without a file or base url nothing is requested.
     */
    private void SyncHtmlToLocal(ChapterBean chapterBean) {
        if (chapterBean.getFile() != null && chapterBean.getFile().getBase_url() != null) {
            //初始化详情获取的服务器地址
            initWlApi(chapterBean.getFile().getBase_url().getBaseUrl());
            // A base url containing this host is fetched directly by getHtml, which rewrites the
            // images. Any other host goes through getFileHtml, and apiName is set first so that a
            // null body still reaches case 2.
            if (chapterBean.getFile().getBase_url().getBaseUrl().indexOf("http://api.notes-api.example/") > -1) {
                getHtml(chapterBean);
            } else {
                apiName = "getFileHtml";
                sendParams(wlApiService.getFileHtml(chapterBean.getFile().getFileUrl(), System.currentTimeMillis()), LoadingUtils.NOLOAD);
            }
        }
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_editor);
    }

    @Override
    public void initViews() {
        etRequ = findViewById(R.id.etRequ);
        webEditor = findViewById(R.id.webEditor);
        editorContent = findViewById(R.id.editorContent);
        editorFooter = findViewById(R.id.editorFooter);
        // Menu, info and upgrade views are built once here; the popups show these same instances
        // each time.
        moreEditorView = new MoreEditorView(this);
        editorInfoView = new EditorInfoView(this);
        upNewDialog = new UpNewDialog(this);
    }

    @Override
    public void initDatas() {
        // Both ids default to 0 when the extra is absent, and chapterId greater than 0 selects the
        // server path below.
        localNoteId = getIntent().getLongExtra("localNoteId", 0);
        chapterId = getIntent().getLongExtra("chapterId", 0);
        daoManager = DaoManager.getInstance(this);
        // Registered here and unregistered in onDestroy; onEventThread receives the events.
        EventBus.getDefault().register(this);
        isEditNote = true;
        moreEditorView.setChapterId(chapterId);
        // The static DaoManager records are cleared before any note loads, so values from an
        // earlier editor session do not carry over.
        DaoManager.recordSyncFile = 0;
        DaoManager.recordHtml = "";
        webEditor.setPlaceholder("欢迎使用简签");
        webEditor.setBaseFontSize(16);
        initProgressDialog("数据请求中...");
        if (chapterId > 0) {
            if (localNoteId <= 0) {
                // With only a server id, the local copy is looked up by that id, so a later case 1
                // can compare or delete it.
                note = daoManager.findSyncNote(chapterId);
                if (note != null) {
                    localNoteId = note.getId();
                }
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            showProgress();
            // The reply comes back through onSuccess as handler case 1, and the progress dialog
            // stays up until a later step dismisses it.
            sendParams(apiAskService.editChapter(chapterId), LoadingUtils.NOLOAD);
        } else {
            showDbNote();
        }
    }

    /**
     * Local-only path: shows the stored html, unless it is empty, and the secret flag. A missing
     * note closes the editor.
     */
    private void showDbNote() {
        note = daoManager.findNote(localNoteId);
        if (note != null) {
            if (!StringUtils.isEmpty(note.getHtml())) {
                setHTML(note.getHtml(), 1);
            }
            if (note.getSee() == 1) {
                see = 1;
                moreEditorView.setSecretStatus(true);
            }
        } else {
            ToastUtils.show(this, "数据不存在");
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventThread(Object obj) {
        if (obj instanceof EditNoteEventMsg) {
            EditNoteEventMsg eventMsg = (EditNoteEventMsg) obj;
            switch (eventMsg.type) {
                case NoteUtils.FAIL:
                    handler.sendEmptyMessage(DISSPROGRESS);
                    break;
                case NoteUtils.SUCCESS:
                    handler.sendEmptyMessage(SHARESUCCESS);
                    handler.sendEmptyMessageDelayed(DISSPROGRESS, 500);
                    break;
            }
        }
    }

    @Override
    public void setDatas() {
        upNewDialog.setTvDescribe("您好！新版本升级啦，推出全新“简签文档”APP，老版本APP高级功能停止使用，新版体验更加舒心，流畅，亲们赶快升级吧!");
        // The focus handoff is delayed by 800 ms; see the EDITREQUESTFOCUS case.
        handler.sendEmptyMessageDelayed(EDITREQUESTFOCUS, 800);
        try {
            // A new local note with no description and no image starts with focus on etRequ. Any
            // exception here, such as one from a null html, is ignored.
            if (chapterId <= 0 && note != null) {
                if (StringUtils.isEmpty(note.getDesc()) && note.getHtml().indexOf("<img") < 0) {
                    etRequ.requestFocus();
                }
            }
        } catch (Exception e) {

        }
        // export runs only on the first setDatas in the process, because exportBool is static.
        if (!exportBool) {
            export();
        }
        exportBool = true;
    }

    /**
     * Writes a fixed one-line html page to a .docx path under external storage. An existing file
     * there is deleted first, and the page, its image list and the handler go to
     * JsoupAnalysisUtils.runHtml. Failures are ignored.
     */
    private void export() {
        String filePath = "/privevio/简签.docx";
        String fileUrl = Environment.getExternalStorageDirectory() + filePath;
        if (FileUtils.isFileExist(fileUrl)) {
            FileUtils.deleteFile(fileUrl);
        }
        try {
            String html = "<!DOCTYPE html>" +
                    "<html lang=\"en\">" +
                    "<head>" +
                    "<meta charset=\"UTF-8\">" +
                    "<title>简签</title>" +
                    "<link rel=\"stylesheet\" href=\"http://static.assets.example/jqeditor.css\">" +
                    "</head>" +
                    "<body>" +
                    "<div id=\"editor\">" +
                    "简签" +
                    "</div>" +
                    "</body>" +
                    "</html>";
            List<String> images = HtmlUtils.getImgStr(html);
            //创建文件
            ExportDocxUtils.setContext(this);
            JsoupAnalysisUtils.runHtml(html, fileUrl, handler, images);
        } catch (Exception e) {

        }
    }

    @Override
    public void setListener() {
        // Makes this activity the target of the web editor's JavaScript callbacks, such as
        // executeHtml, inputHtml and executeEditImg.
        JsCallbackReceiver.create().setEditCallback(this);
        upNewDialog.setUpListener(this);
        // Each layout pass measures the keyboard; see onGlobalLayoutListener.
        editorContent.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        editorFooter.setFooterListener(this);
        moreEditorView.setMoreListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Back in the toolbar only requests the html. executeHtml saves it and then
                // leaves, or prompts for login.
                goBack = 1;
                webEditor.getHtml();
                break;
            case R.id.action_share:
                String highLightHtml;
                // The length check counts plain text, not html tags.
                highLightHtml = HtmlStr.HtmlToStr(currentHtml);
                // When the stored version is older than UserContants.verCode, sharing skips the
                // length and VIP checks.
                if (SharedUtils.getVersion(this) < UserContants.verCode) {
                    onShareExport(0);
                    break;
                }
                // Text longer than the share limit needs a VIP whose end time, in seconds, is
                // still in the future. Example: with a limit of 500, a 600-character note and an
                // expired VIP, the upgrade dialog opens instead of sharing.
                if (!StringUtils.isEmpty(highLightHtml) && highLightHtml.length() > SharedUtils.getShareNum(this)) {
                    if (UserContants.userBean != null) {
                        //查看会员等级 具备高级功能
                        if (UserContants.userBean.getUser_vip() == null || UserContants.userBean.getUser_vip().getVipEndTime() <= (System.currentTimeMillis() / 1000)) {
                            int highNum = SharedUtils.getShareNum(this);
                            vipDialog(VipRechargeActivity.class, highNum + "个字以上分享，需升级VIP独享", "S");
                            break;
                        }
                        onShareExport(0);
                        break;
                    }
                } else {
                    onShareExport(0);
                }
                break;
            case R.id.action_more:
                onMenu();
                break;
        }

        return true;
    }

    private void onMenu() {
        morePopup = new XPopup.Builder(this).asCustom(moreEditorView).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isEditNote = false;
        EventBus.getDefault().unregister(this);
        if (webEditor != null) {
            webEditor.onDestroy();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (webEditor != null) {
            webEditor.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webEditor != null) {
            // The web view gets every result first; the codes below are then handled for image
            // insertion and history.
            webEditor.onActivityResult(requestCode, resultCode, data);
        }
        //插入图片
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 188 is the gallery result for inserting, ACTION_REQUEST_EDITIMAGE comes from
                // JumpEdit, and 888 is the gallery result for replacing an image chosen in
                // executeEditImg.
                case 188:
                    selectList = PictureSelector.obtainMultipleResult(data);
                    addPicture();
                    break;
                case ACTION_REQUEST_EDITIMAGE:
                    handleEditorImage(data);
                    break;
                case 888:
                    replacePicture(data);
                    break;
            }
        } else if (requestCode == 2009 && resultCode == 2009) {
            if (data == null) {
                return;
            }
            historyLocalId = data.getLongExtra("historyLocalId", 0);
            if (historyLocalId == 0) {
                return;
            }
            progressDialog.setMessage("恢复数据中...");
            showProgress();
            // The restore runs 500 ms later as handler case 2009, while the progress dialog is
            // showing.
            handler.sendEmptyMessageDelayed(2009, 500);
        }
    }

    /**
     * Only a successfully edited image is used. The edited file replaces the old image in the
     * editor under a new key and is posted as ADDIMG.
     */
    private void handleEditorImage(Intent data) {
        final boolean isEdit = data.getBooleanExtra("image_is_edit", false);//是否成功编辑过图片
        if (isEdit) {
            //编辑后的图片
            String key = EditUtils.getKey();
            String imgId = data.getStringExtra("imgId");
            String outputPath = data.getStringExtra("compress_output");
            setImage(outputPath, imgId, key);
            executeDelImg(imgId);
            addNoteImg(key, outputPath);
        }
    }

    //替换图片
    private void replacePicture(Intent data) {
        selectList = PictureSelector.obtainMultipleResult(data);
        String imgId = data.getStringExtra("imgId");
        String key = EditUtils.getKey();
        if (selectList != null && selectList.size() > 0) {
            for (LocalMedia localMedia : selectList) {
                setImage(localMedia.getCompressPath().toString(), imgId, key);
                executeDelImg(imgId);
                addNoteImg(key, localMedia.getCompressPath());
                break;
            }
        }
    }

    //插入图片
    private void addPicture() {
        if (selectList != null && selectList.size() > 0) {
            for (LocalMedia localMedia : selectList) {
                String key = EditUtils.getKey();
                insetImage(localMedia.getCompressPath().toString(), key);
                addNoteImg(key, localMedia.getCompressPath());
            }
        }
    }

    /**
     * ADDIMG event linking the image key and the local file path to the note.
     */
    private void addNoteImg(String key, String path) {
        //执行事件传递存入到数据库
        noteEvent = new NoteEventModel();
        noteEvent.type = NoteUtils.ADDIMG;
        noteEvent.localNoteId = localNoteId;
        noteEvent.imgKey = key;
        noteEvent.localPath = path;
        EventBus.getDefault().post(noteEvent);
    }

    /**
     * Sizes the footer menu to the saved keyboard height, then releases the editor's locked
     * height.
     */
    private void setSoftHeight() {
        editorFooter.initSet();
        editorFooter.setMenuHeight(SharedUtils.getSoftHeight(this));
        unLockHeight();
    }

    /**
     * After 600 ms the editor goes back to height 0 and weight 1, filling the space the
     * LinearLayout has left.
     */
    public void unLockHeight() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) webEditor.getLayoutParams();
                layoutParams.height = 0;
                layoutParams.weight = 1.0f;
            }
        }, 600);
    }

    /**
     * Fixes the editor at a pixel height with weight 0. With the keyboard down (heightDif under
     * 250) it shrinks by the keyboard height unless that would be larger than the screen minus two
     * keyboard heights. Example: screen 2000, keyboard 700 and editor 1500 give 800, since 600 is
     * less than 800. An editor of 1200 stays at 1200.
     */
    public void lockHeight() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) webEditor.getLayoutParams();
        if (heightDif < 250) {
            int use = webEditor.getHeight() - SharedUtils.getSoftHeight(EditorActivity.this);
            if (BaseApplication.height - SharedUtils.getSoftHeight(EditorActivity.this) * 2 >= use) {
                layoutParams.height = webEditor.getHeight();
            } else {
                layoutParams.height = use;
            }
        } else {
            layoutParams.height = webEditor.getHeight();
        }
        layoutParams.weight = 0;
    }

    @Override
    public void setKeyBoard(int action) {
        switch (action) {
            case 1:
                lockHeight();
                hideInput();
                break;
            default:
                toggleInput();
                unLockHeight();
                break;
        }
    }

    @Override
    public void undo() {
        webEditor.undo();
    }

    @Override
    public void redo() {
        webEditor.redo();
    }

    @Override
    public void setBold() {
        webEditor.setBold();
    }

    @Override
    public void setItalic() {
        webEditor.setItalic();
    }

    @Override
    public void setUnderline() {
        webEditor.setUnderline();
    }

    @Override
    public void setStrikeThrough() {
        webEditor.setStrikeThrough();
    }

    @Override
    public void setFontSize(int size) {
        webEditor.setFontSize(size);
    }

    @Override
    public void setTextColor(String color) {
        webEditor.setTextColor(color);
    }

    @Override
    public void setJustifyLeft() {
        webEditor.setJustifyLeft();
    }

    @Override
    public void setJustifyCenter() {
        webEditor.setJustifyCenter();
    }

    @Override
    public void setJustifyRight() {
        webEditor.setJustifyRight();
    }

    @Override
    public void setOrderedList() {
        webEditor.setOrderedList();
    }

    @Override
    public void setUnorderedList() {
        webEditor.setUnorderedList();
    }

    @Override
    public void setIndent() {
        webEditor.setIndent();
    }

    @Override
    public void setOutdent() {
        webEditor.setOutdent();
    }

    @Override
    public void setTodo(String time) {
        webEditor.setTodo(time);
    }

    @Override
    public void setBackgroundColor(String color) {
        webEditor.setBackgroundColor(color);
    }

    @Override
    public void selectPhoto(int requestCode, int type, String imgId) {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(5)
                .minSelectNum(1)
                .imageSpanCount(3)
                .imgId(imgId)
                .selectionMode(type)
                .previewImage(true)
                .previewVideo(true)
                .enablePreviewAudio(true) // 是否可播放音频
                .isCamera(true)
                .isZoomAnim(true)
                .compress(true)
                .synOrAsy(true) //开启同步或者异步压缩
                .compressSavePath(EditUtils.getPath()) //压缩图片路径
                .glideOverride(160, 160)
                .withAspectRatio(0, 0)
                .hideBottomControls(true)
                .isGif(true)
                .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
                .circleDimmedLayer(false)
                .showCropFrame(true)
                .showCropGrid(true)
                .openClickSound(false)// 是否开启点击声音
                .isDragFrame(true)// 是否可拖动裁剪框(固定)
                .minimumCompressSize(80)
                .forResult(requestCode);
    }

    @Override
    public void insetImage(String path, String imgId) {
        // The same key serves as both the element id and the image key.
        webEditor.insetImage(path, imgId, imgId);
    }

    @Override
    public void removeEdit() {
        //局部刷新去除原有图片状态
        webEditor.removeEdit();
    }

    @Override
    public void getHtml() {
        goSave = 1;
        webEditor.getHtml();
    }

    @Override
    public void setImage(String path, String imgId, String key) {
        webEditor.setImage(path, imgId, key);
    }

    private boolean delay = false;

    /**
     * Single quotes become &apos; so the html handed to the web editor carries no raw single
     * quote. The delay flag then stays set for 1000 ms (cleared by DELAYTIME), and during that
     * window executeHtml and inputHtml drop their callbacks, so loading a document is never saved
     * back as if it were a user edit.
     */
    @Override
    public void setHTML(String html, int init) {
        html = html.replaceAll("'", "&apos;");
        final String finalHtml = html;
        this.currentHtml = finalHtml;
        delay = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webEditor.setHTML(HtmlStr.toJsString(finalHtml), init);
            }
        });
        handler.sendEmptyMessageDelayed(DELAYTIME, 1000);
    }

    @Override
    public void setBottomScale(float moveX, int position) {
        webEditor.setBottomScale(moveX, position);
    }

    /**
     * Covered height from the previous layout pass. Above 250 means the keyboard was already up;
     * lockHeight reads it too.
     */
    private int heightDif = 0;
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            //r will be populated with the coordinates of your view that area still visible.
            editorContent.getWindowVisibleDisplayFrame(r);
            // Root height minus the visible bottom gives the covered height. Up to 250 counts as
            // system bars and is kept in bottomHeight, and anything above counts as the keyboard.
            int heightDiff = editorContent.getRootView().getHeight() - r.bottom;
            if (heightDiff > 250) {
                removeEdit();
                // Only the first pass after the keyboard appears stores its height. Example:
                // bottomHeight of 120 and a covered height of 920 save a keyboard height of 800.
                if (heightDif > 250) {
                    return;
                }
                SharedUtils.setSoftHeight(EditorActivity.this, heightDiff - bottomHeight);
                setSoftHeight();
            } else {
                bottomHeight = heightDiff;
            }
            heightDif = heightDiff;
        }
    };

    @Override
    public void executeCallback(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isEmpty(message)) {
                    return;
                }
                if (editorFooter != null) {
                    editorFooter.setEditStatus(message);
                }
            }
        });
    }

    @Override
    public void executeEditImg(String imgId) {
        new XPopup.Builder(this).asCenterList("编辑图片", new String[]{"编辑图片", "替换图片"},
                new OnSelectListener() {
                    @Override
                    public void onSelect(int position, String text) {
                        if (position == 0) {
                            goEditPicture(imgId);
                        } else if (position == 1) {
                            selectPhoto(888, 1, imgId);
                        }
                    }
                })
                .show();
    }

    private void goEditPicture(String imgId) {
        // Edits the local file when one is recorded. Otherwise the remote image is downloaded into
        // a timestamped file under EditUtils.getPath() and recorded, and then the editor opens.
        final NoteImages noteImages = daoManager.findNoteImages(imgId);
        //查找数据库是否存在，不存在则下载存入数据库后跳转编辑界面
        if (noteImages != null) {
            if (noteImages.getLocalImage() != null) {
                JumpEdit(noteImages.getLocalImage().getImgUrl(), imgId);
            } else {
                //下载到本地
                if (noteImages.getImage() != null) {
                    progressDialog.setMessage("保存图片中...");
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Glide's blocking get() waits for the download, which is why this
                                // runs on a new thread. The progress dialog closes in finally on
                                // every outcome.
                                File f = Glide.with(EditorActivity.this).load(noteImages.getImage().getImgUrl())
                                        .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                                String path = EditUtils.getPath() + System.currentTimeMillis() + ".jpg";
                                if (f != null) {
                                    FileUtils.copyFile(f.getAbsolutePath(), path);
                                    // The downloaded copy becomes the note image's local image, so
                                    // the next edit skips the download.
                                    Images localImage = daoManager.addImages(path, 0);
                                    if (localImage != null) {
                                        daoManager.setNoteImagesLocalPath(noteImages, localImage.getId());
                                    }
                                    JumpEdit(path, imgId);
                                }
                            } catch (InterruptedException e) {
                                showToast("保存失败");
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                showToast("请保持网络畅通");
                                e.printStackTrace();
                            } finally {
                                handler.sendEmptyMessageDelayed(DISSPROGRESS, 100);
                            }
                        }
                    }).start();
                }
            }
        } else {
            progressDialog.setMessage("保存图片中...");
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // No database record: the image is fetched from the fixed image host by
                        // imgId plus ".jpg". Both the local and remote images are recorded and
                        // linked to the note.
                        File f = Glide.with(EditorActivity.this).load(WORDLINEIMGURL + imgId + ".jpg")
                                .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                        String path = EditUtils.getPath() + System.currentTimeMillis() + ".jpg";
                        FileUtils.copyFile(f.getAbsolutePath(), path);
                        Images localImage = daoManager.addImages(path, 0);
                        Images remoteImage = daoManager.addImages(WORDLINEIMGURL + imgId + ".jpg", 0);
                        daoManager.addNoteImages(imgId, localImage, remoteImage, note);
                        JumpEdit(path, imgId);
                    } catch (InterruptedException e) {
                        showToast("保存失败");
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        showToast("网络不畅通或图片丢失");
                        e.printStackTrace();
                    } finally {
                        handler.sendEmptyMessageDelayed(DISSPROGRESS, 100);
                    }
                }
            }).start();
        }

    }

    /**
     * Lets worker threads show a toast through the handler.
     */
    private void showToast(String message) {
        msg = new Message();
        msg.what = TOASTWHAT;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    @Override
    public void executeHtml(String html) {
        // Ignored while a progress dialog is up or during the setHTML window, so loading a
        // document is not saved as an edit.
        if (isProgressDialog() || delay) {
            return;
        }
        String highLightHtml;
        this.currentHtml = html;
        highLightHtml = HtmlStr.HtmlToStr(html);
        // Every answer is posted for saving before any check, and it carries the flags as they
        // stand now.
        saveNote(html);
        if (goSave == 1) {
            // Saving without a network shows an error and clears the flags, so nothing else
            // happens.
            if (!NetworkUtils.isNetworkConnected(this)) {
                showFail("请保持网络畅通！");
                goSave = 0;
                goShare = 0;
                goUserLeave = 0;
                return;
            }
        }

        if (goBack == 1 || goSave == 1) {
            // A note with neither text nor an image needs no login to leave or save. Otherwise a
            // missing user opens the login prompt, which clears goBack and goSave.
            if (StringUtils.isEmpty(highLightHtml) && html.indexOf("<img") <= -1) {

            } else {
                if (UserContants.userBean == null) {
                    goLogin();
                    return;
                }
            }
        }
        if (goSave == 1) {
            if (chapterId == 0) {
                //延时从数据库刷新章节id
                handler.sendEmptyMessageDelayed(SAVECHAPTER, 3000);
            }
        }
        // During an export, the progress dialog is shown from the handler.
        if (export) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                }
            });
        }
        if (goBack == 1) {
            back();
        }
        goBack = 0;
        goSave = 0;
        goShare = 0;
        goUserLeave = 0;
    }

    /**
     * Returns result code 2008 with localNoteId, then closes.
     */
    private void back() {
        intent = new Intent();
        intent.putExtra("localNoteId", localNoteId);
        setResult(2008, intent);
        finish();
    }

    /**
     * The flags are copied into the event now, before executeHtml resets them.
     */
    private void saveNote(String html) {
        //执行事件传递存入到数据库
        noteEvent = new NoteEventModel();
        noteEvent.type = NoteUtils.SAVE;
        noteEvent.html = html;
        noteEvent.goBack = goBack;
        noteEvent.goSave = goSave;
        noteEvent.goShare = goShare;
        noteEvent.goUserLeave = goUserLeave;
        noteEvent.localNoteId = localNoteId;
        EventBus.getDefault().post(noteEvent);
    }

    /**
     * Sends at most one UPDATE event per 200 ms. Callbacks that arrive inside the window only
     * update currentHtml.
     */
    @Override
    public void inputHtml(String html) {
        if (isProgressDialog() || delay) {
            return;
        }
        currentHtml = html;
        if(noteUpdateStatus){
            return;
        }
        // Example: callbacks at 0, 50 and 250 ms. The first and third post UPDATE, and the second
        // only sets currentHtml because the flag is still set until 200 ms.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //执行事件传递存入到数据库
                NoteEventModel noteEvent = new NoteEventModel();
                noteEvent.type = NoteUtils.UPDATE;
                noteEvent.html = html;
                noteEvent.localNoteId = localNoteId;
                EventBus.getDefault().post(noteEvent);
            }
        }).start();
        noteUpdateStatus = true;
        handler.sendEmptyMessageDelayed(UPDATENOTESTATUS, 200);
    }

    @Override
    public void executeDelImg(String imgId) {

    }

    //跳转编辑图片界面
    private void JumpEdit(String path, String imgId) {
        Intent intent = new Intent(this, EditImageActivity.class);
        intent.putExtra("file_path", path);
        intent.putExtra("extra_output", EditUtils.getEditPath() + imgId + ".jpg");
        intent.putExtra("imgId", imgId);
        intent.putExtra("compress_output", EditUtils.getPath());
        Jump(intent, ACTION_REQUEST_EDITIMAGE);
    }

    @Override
    public void onMoreFile() {
        // Login is required, and nothing happens until the note has been loaded.
        if (UserContants.userBean == null) {
            goLogin();
            return;
        }
        if (note == null) {
            return;
        }
        dissPopup(morePopup);
        intent = new Intent(this, FileListsActivity.class);
        intent.putExtra("localNoteId", note.getId());
        Jump(intent);
    }

    /**
     * Secret value requested but not yet confirmed. Case 3 and onFailure use it to commit the
     * change or flip the switch back.
     */
    private int temSee = 0;


    @Override
    public void onSee(int see) {
        if (UserContants.userBean == null) {
            goLogin();
            moreEditorView.setSecretStatus(see == 1 ? false : true);
            return;
        }
        if (note != null && see != this.see) {
            temSee = see;
            if (note.getSyncId() > 0) {
                apiName = "seeChapter";
                sendParams(apiAskService.seeChapter(note.getSyncId(), temSee), LoadingUtils.SUBMITLOAD);
            } else {
                daoManager.setNoteSee(note, temSee);
                this.see = temSee;
            }
        }
    }

    @Override
    public void onHistory() {
        if (UserContants.userBean == null) {
            goLogin();
            return;
        }
        dissPopup(morePopup);
        intent = new Intent(EditorActivity.this, NoteHistoryActivity.class);
        intent.putExtra("localId", note.getId());
        Jump(intent, 2009);
    }

    @Override
    public void onInfo() {
        if (note == null) {
            return;
        }
        dissPopup(morePopup);
        // Server notes show the server creation time and browse count. Local notes use the update
        // time twice and a count of 0. Images come from the note's image records, or are counted
        // from the html when there are none.
        if (editChapterBean != null && editChapterBean.getData() != null) {
            editorInfoView.setData(editChapterBean.getData().getCreateTime(),
                    TimeUtils.timestampToDate(note.getUpdateTime()),
                    note.getDesc() != null ? note.getDesc().length() : 0,
                    (note.getNoteImages().size() > 0 ? note.getNoteImages() : HtmlUtils.getImgStr(note.getHtml())).size(),
                    editChapterBean.getData().getBroNum());
        } else {
            editorInfoView.setData(TimeUtils.timestampToDate(note.getUpdateTime()),
                    TimeUtils.timestampToDate(note.getUpdateTime()),
                    note.getDesc() != null ? note.getDesc().length() : 0,
                    (note.getNoteImages().size() > 0 ? note.getNoteImages() : HtmlUtils.getImgStr(note.getHtml())).size(),
                    0);
        }
        infoPopup = new XPopup.Builder(this).asCustom(editorInfoView).show();
    }

    @Override
    public void onDel() {
        if (UserContants.userBean == null) {
            goLogin();
            return;
        }
        if (note == null) {
            return;
        }
        dissPopup(morePopup);
        delDialog();
    }

    private void delDialog() {
        new XPopup.Builder(this)
                .asConfirm("删除提醒", "确定要删除此笔记吗？"
                        , new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                delNote();
                            }
                        })
                .show();
    }

    /**
     * A note on the server is deleted by the server first, and handler case 4 finishes the
     * activity. A local note posts DELETENOTE, then a final SAVE, and closes.
     */
    private void delNote() {
        if (note.getSyncId() > 0) {
            sendParams(apiAskService.delChapter(note.getSyncId()), LoadingUtils.SUBMITLOAD);
        } else {
            noteEvent = new NoteEventModel();
            noteEvent.type = NoteUtils.DELETENOTE;
            noteEvent.localNoteId = note.getId();
            EventBus.getDefault().post(noteEvent);
            delSave();
            finish();
        }
    }

    /**
     * SAVE with goBack 1 and the latest html, posted after DELETENOTE.
     */
    private void delSave() {
        //执行事件传递存入到数据库
        noteEvent = new NoteEventModel();
        noteEvent.type = NoteUtils.SAVE;
        noteEvent.html = currentHtml;
        noteEvent.goBack = 1;
        noteEvent.localNoteId = localNoteId;
        EventBus.getDefault().post(noteEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webEditor != null) {
            webEditor.pauseTimers();
            webEditor.onHide();
        }
    }

    @Override
    public void onExportImage() {
        if (UserContants.userBean != null) {
            if (SharedUtils.getVersion(this) < UserContants.verCode) {
                onShareExport(2);
                return;
            }
            //查看会员等级 具备高级功能
            if (UserContants.userBean.getUser_vip() == null || UserContants.userBean.getUser_vip().getVipEndTime() <= (System.currentTimeMillis() / 1000)) {
                vipDialog(VipRechargeActivity.class, "I");
                return;
            }
            if (UserContants.upgrade == 1) {
                upNewDialog.show();
            } else {
                onShareExport(2);
            }
        }
    }

    @Override
    public void onExportWord() {
        if (UserContants.userBean != null) {
            if (SharedUtils.getVersion(this) < UserContants.verCode) {
                onShareExport(1);
                return;
            }
            //查看会员等级 具备高级功能
            if (UserContants.userBean.getUser_vip() == null || UserContants.userBean.getUser_vip().getVipEndTime() <= (System.currentTimeMillis() / 1000)) {
                vipDialog(VipRechargeActivity.class, "W");
                return;
            }
            if (UserContants.upgrade == 1) {
                upNewDialog.show();
            } else {
                onShareExport(1);
            }
        }
    }

    /**
     * True from the start of onShareExport until its delayed step 800 ms later. It blocks a second
     * export and makes executeHtml show the progress dialog.
     */
    private boolean export = false;

    /**
     * Type 0 shares or previews, 1 exports Word and 2 exports an image. Empty notes stop here,
     * with no text and no image.
     */
    private void onShareExport(final int type) {
        if (UserContants.userBean == null) {
            goLogin();
            return;
        }
        String highLightHtml;
        highLightHtml = HtmlStr.HtmlToStr(currentHtml);
        if (StringUtils.isEmpty(highLightHtml) && currentHtml.indexOf("<img") < 0) {
            ToastUtils.show(this, "笔记内容为空！");
            return;
        }
        if (export) {
            return;
        }
        progressDialog.setMessage("保存笔记中...");
        export = true;
        if (type == 0) {
            goShare = 1;
        }
        // The html request both saves the note and refreshes the data the next screen reads.
        getHtml();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (type == 1) {
                    intent = new Intent(EditorActivity.this, WebPreviewActivity.class);
                    intent.putExtra("title", getString(R.string.export_word_name));
                } else if (type == 2) {
                    intent = new Intent(EditorActivity.this, ExprotImgActivity.class);
                    intent.putExtra("title", getString(R.string.export_img_name));
                } else {
                    intent = new Intent(EditorActivity.this, WebPreviewActivity.class);
                    intent.putExtra("title", getString(R.string.preview));
                }
                intent.putExtra("type", type);
                intent.putExtra("localId", localNoteId);

                // The screen opens only with a network, and for type 0 only when the note already
                // has a chapterId.
                if (type != 0 || ((type == 0 && chapterId > 0))) {
                    if (NetworkUtils.isNetworkConnected(EditorActivity.this)) {
                        Jump(intent);
                    }
                }
                export = false;
            }
        }, 800);
        // In the same cases the dialog closes after 1300 ms. Otherwise it stays up until a
        // DISSPROGRESS arrives, for example through onEventThread.
        if (type != 0 || ((type == 0 && chapterId > 0))) {
            handler.sendEmptyMessageDelayed(DISSPROGRESS, 1300);
        }
    }

    @Override
    public void onTag() {
        intent = new Intent(this, ChapterTagActivity.class);
        intent.putExtra("chapterId", chapterId);
        Jump(intent);
    }

    @Override
    protected void onUserLeaveHint() {
        //home键
        super.onUserLeaveHint();
        goUserLeave = 1;
        webEditor.getHtml();
    }

    //返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Held-key repeats are ignored. The first back closes open popups; the more-menu stays
        // while a VIP popup is shown over it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if ((morePopup != null && morePopup.isShow()) || (infoPopup != null && infoPopup.isShow())) {
                if (infoPopup != null && infoPopup.isShow()) {
                    dissPopup(infoPopup);
                }
                if (morePopup != null && morePopup.isShow() && (vipPopup == null || !vipPopup.isShow())) {
                    dissPopup(morePopup);
                }
                return true;
            }
            // Otherwise the note is saved first, and executeHtml decides whether to leave.
            goBack = 1;
            webEditor.getHtml();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    private void goLogin() {
        if (UserContants.userBean != null) {
            return;
        }
        // When leaving, the cancel button reads "放弃" and discards through giveUp; otherwise it
        // only closes the prompt.
        String finalCancel = goBack == 1 ? "放弃" : "取消";
        new XPopup.Builder(this)
                .asConfirm("登录提示", "您未登录，请先进行登录保存", finalCancel, "去登录", new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Jump(LoginActivity.class);
                        disMiss();
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        if (finalCancel.equals("放弃")) {
                            giveUp();
                        }
                    }
                }, false)
                .show();
        // Both flags are cleared right away; the label was fixed above, before goBack changed.
        goBack = 0;
        goSave = 0;
    }

    /**
     * Posts GIVEUP for the note and closes without saving.
     */
    private void giveUp() {
        //执行事件传递存入到数据库
        noteEvent = new NoteEventModel();
        noteEvent.type = NoteUtils.GIVEUP;
        noteEvent.localNoteId = localNoteId;
        EventBus.getDefault().post(noteEvent);
        finish();
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);
        msg = new Message();
        // The body type picks the handler case. A null body from getFileHtml goes to case 2 with
        // no object, and any other body leaves what at 0, which no case handles.
        if (response.body() instanceof EditChapterBean) {
            msg.what = 1;
        } else if (response.body() instanceof WlBean) {
            msg.what = 2;
        } else if (response.body() instanceof ChapterSeeBean) {
            msg.what = 3;
        } else if (response.body() instanceof ChapterDelBean) {
            msg.what = 4;
        }
        if (response.body() == null) {
            if (apiName.equals("getFileHtml")) {
                msg.what = 2;
            }
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
        apiName = "";

    }

    @Override
    public void onFailure(String error, int loadingType) {
        super.onFailure(error, loadingType);
        // Only a failed secret change is undone here, by flipping the switch back.
        if (apiName.equals("seeChapter")) {
            moreEditorView.setSecretStatus(temSee == 1 ? false : true);
            showFail("请保持网络畅通！");
        }
    }

    //获取普通服务器Html
    private void getHtml(final ChapterBean chapterBean) {
        // Fetches the raw html directly. A network failure or an error status posts code 2 with no
        // object, so the handler treats it as lost data.
        OkHttpClient client = new OkHttpClient();
        // The page address is the base url followed by the file url.
        final Request request = new Request.Builder().url(chapterBean.getFile().getBase_url().getBaseUrl()
                + chapterBean.getFile().getFileUrl())
                .get()
                .build();
        okhttp3.Call call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // an error page is no note: handled as a failed fetch
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                msg = new Message();
                msg.what = 2;
                WlBean wlBean = new WlBean();
                StringBuilder builder = new StringBuilder();
                // The body can be read only once, so it is stored and then rewritten.
                String html = response.body().string();
                List<String> imgSrcs = HtmlUtils.getImgStr(html);
                int index;
                try {
                    // Each image is replaced by the editor's wrapper block. When the image sits in a
                    // link (an "<a" before it and no "</a>" between), the span up to the next "</a>"
                    // is replaced; otherwise only the img tag is. Any exception replaces the whole
                    // document with an error block.
                    for (int i = 0, size = imgSrcs.size(); i < size; i++) {
                        index = html.indexOf(imgSrcs.get(i));
                        // Example: in <a href="x"><img src="s"></a> the whole link is replaced. In
                        // <a>t</a><img src="s"> a "</a>" lies after the "<a", so only the img tag
                        // is replaced.
                        int frontIndex = html.lastIndexOf("<a", index);
                        int endIndex;
                        if (html.lastIndexOf("</a>", index) > frontIndex) {
                            frontIndex = -1;
                        }
                        if (frontIndex == -1) {
                            frontIndex = html.lastIndexOf("<img", index);
                            endIndex = html.indexOf(">", index) + 1;
                        } else {
                            endIndex = html.indexOf("</a>", index) + 4;
                        }
                        String imgStr = html.substring(frontIndex, endIndex);
                        // String.replace swaps every copy of that snippet, not just the first.
                        html = html.replace(imgStr, getImgHtml(imgSrcs.get(i)));
                    }
                    html = html.replaceAll("\n", "");
                } catch (Exception e) {
                    html = "<div>数据错误</div>";
                } finally {
                    // Runs on success and on error alike: a "<br>" is appended and the result is
                    // always posted as case 2.
                    builder.append(html).append("<br>");
                    wlBean.setHtml(builder.toString());
                    msg.obj = wlBean;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * imgId is the file name without its extension. Example: "a/b/c123.jpg" gives "c123", and
     * "pic.png" gives "pic". The wrapper is not editable, and its ids are built from that name.
     */
    private String getImgHtml(String src) {
        String imgId = src.substring(src.lastIndexOf("/", src.lastIndexOf(".")) + 1, src.lastIndexOf("."));
        StringBuilder builder = new StringBuilder();
        builder.append("<div contenteditable=\"false\" class=\"img-wap-cover\" id=\"img-div-").append(imgId).append("\">");
        builder.append("<img class=\"img-wap\"").append(" src=\"").append(src).append("\" id=\"img-").append(imgId).append("\" alt=\"").append(imgId).append("\"/>");
        builder.append("</div>");
        return builder.toString();
    }

    @Override
    public void ResumeDatas() {
        // Returning to the editor clears the home-press flag and resumes the web view.
        goUserLeave = 0;
        if (webEditor != null) {
            webEditor.resumeTimers();
            webEditor.onShow();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void Up() {
        String uri = "market://details?id=org.privevio";
        InstallUtils.goToMarket(this, uri);
    }
}
