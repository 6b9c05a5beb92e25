/*
 * Runs the home screen: a three-tab pager of note, file and label lists, a header bar, and a
 * button that creates a local note and opens the editor. Note events posted on EventBus are
 * handled on a background thread, which saves notes through DaoManager and, for a signed-in user,
 * creates, saves or deletes the remote copy. Replies reaching onSuccess are mapped by body type to
 * a code and posted to a main-thread handler, which updates the database and notifies the list
 * fragments and any open file, label or editor screen. The fields note, noteEvent, params and
 * apiName hold the single note sync in flight and are shared by these paths. At startup it loads
 * the cached user, labels and upload keys, requests fresh ones, binds the sync service and checks
 * the app version.
 */
package org.privevio.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import cn.org.privevio.wordone.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.longtu.base.util.FileUtils;
import com.longtu.base.util.StringUtils;
import com.longtu.base.util.ToastUtils;
import com.luck.picture.lib.permissions.RxPermissions;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.privevio.adapter.HomePagerAdapter;
import org.privevio.fragment.FileFragment;
import org.privevio.fragment.HomeFragment;
import org.privevio.fragment.LabelFragment;
import org.privevio.fragment.NoteFragment;
import org.privevio.lib.base.activity.BaseActivity;
import org.privevio.lib.bean.ChapterDestroyBean;
import org.privevio.lib.bean.ChapterSaveBean;
import org.privevio.lib.bean.CreateChapterBean;
import org.privevio.lib.bean.EditNoteEventMsg;
import org.privevio.lib.bean.ExpiredEventMsg;
import org.privevio.lib.bean.LabelsBean;
import org.privevio.lib.bean.QiniuEventMsg;
import org.privevio.lib.bean.QiniuTokenBean;
import org.privevio.lib.bean.ThemeBean;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.bean.UserSessionBean;
import org.privevio.lib.bean.VersionBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.FileNoteEnventMsg;
import org.privevio.lib.dao.LabelNoteEnventMsg;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.dao.NoteImages;
import org.privevio.lib.dialog.NoticeDialog;
import org.privevio.lib.dialog.ServiceDialog;
import org.privevio.lib.dialog.UpDialog;
import org.privevio.lib.listener.HomeHeaderActionBarListener;
import org.privevio.lib.listener.OnNoticeListener;
import org.privevio.lib.listener.UpListener;
import org.privevio.lib.utils.HtmlStr;
import org.privevio.lib.utils.InstallUtils;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.NativeUtils;
import org.privevio.lib.utils.NetworkUtils;
import org.privevio.lib.utils.NoteUtils;
import org.privevio.lib.utils.QiniuUpload;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.privevio.lib.view.HomeHeaderActionBarView;
import org.privevio.service.SyncService;
import org.privevio.utils.ChapterType;
import org.privevio.utils.PreviewType;
import org.privevio.view.LabelView;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the header bar's callbacks (profile, right button, sync, search), the update dialog's
 * Up and the notice dialog's agree, policy and decline callbacks, alongside the lifecycle hooks it
 * overrides from BaseActivity.
 */
public class HomeActivity extends BaseActivity implements
        HomeHeaderActionBarListener, UpListener, OnNoticeListener {

    /**
     * Fetched in initDatas and then used from the main thread, the EventBus background and async
     * threads, and the short thread that deletes a note.
     */
    private DaoManager daoManager;//数据库保存对象

    /**
     * Last SAVE event, set in onEventBackgroundThread just before goSyncNote; updateNoteSuccess,
     * updateNoteFail and sendEditNote read it when a server or upload result comes back, so a
     * newer SAVE changes which event those later results report against.
     */
    private NoteEventModel noteEvent;
    /**
     * Full note loaded by goSyncNote; create, save and delete requests read their fields from it,
     * and handler cases 2 to 4 apply server results to whatever note it holds at that moment. It
     * is null when the lookup found nothing.
     */
    private Note note;
    /**
     * Snapshot of the user as last seen by this screen; isChangeUser compares it with
     * UserContants.userBean to detect a sign-in, sign-out or account switch.
     */
    private UserBean userBean;

    /**
     * Last response bodies of each request type, stored by the handler before the fields are
     * checked.
     */
    private LabelsBean labelsBean;
    private QiniuTokenBean qiniuTokenBean;
    private UserSessionBean userSessionBean;
    private CreateChapterBean createChapterBean;
    private ChapterDestroyBean chapterDestroyBean;
    private ChapterSaveBean chapterSaveBean;
    private VersionBean versionBean;

    private ViewPager viewPager;
    private TabLayout indicator;
    private HomeHeaderActionBarView homeHeaderActionBarView;
    private FloatingActionButton fatCreateNote;
    private RelativeLayout indicatorBg;
    private RelativeLayout rlLoginPit;

    /**
     * Handler codes; server replies use the bare numbers 1 to 7 and the back-key reset uses 66, so
     * new codes must stay distinct from all of these.
     */
    private static final int FATRECOVERY = 1001;//可以点击创建文档
    private static final int NETWORKNO = 1002;//网络异常
    private static final int BINDSERVICE = 3001;//启动绑定服务
    private static final int CANCELACTIONMODE = 3002;//取消编辑状态

    /**
     * Rebuilt on every onSuccess, because a Message handed to the queue cannot be sent a second
     * time.
     */
    private Message msg;
    /**
     * Built without a Looper argument, so it binds to the thread that constructs the activity, the
     * main thread; background event handlers and response callbacks reach views and dialogs
     * through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case FATRECOVERY:
                    // Pairs with creteNote: three seconds after a tap the create button works
                    // again and a new tap can start a creation.
                    createNote = false;
                    fatCreateNote.setEnabled(true);

                    break;
                case NETWORKNO:
                    showFail("请保持网络畅通！");

                    break;
                // Caches the upload token in memory and as JSON, then decodes its key pair in
                // place via setAsKey. The JSON is written before setAsKey runs, so it keeps the
                // undecoded keys, and initDatas runs setAsKey again after loading it.
                case 1://七牛token
                    qiniuTokenBean = (QiniuTokenBean) msg.obj;
                    if (qiniuTokenBean != null && qiniuTokenBean.getData() != null) {
                        UserContants.qiniuTokenBean = qiniuTokenBean;
                        SharedUtils.setQiniuAsKey(HomeActivity.this,
                                new Gson().toJson(qiniuTokenBean));

                        setAsKey();
                    }

                    break;
                // A create reply with stateCode 0 stores the server id on the note through
                // updateSyncNode; any other reply resets the sync id from -1 to 0, so the next
                // save goes down goSyncNote's create branch again. Both branches also tell an open
                // editor through sendEditNote.
                case 2://创建文档
                    createChapterBean = (CreateChapterBean) msg.obj;
                    if (createChapterBean != null && createChapterBean.getStateCode() == 0) {//创建成功
                        daoManager.updateSyncNode(note,
                                createChapterBean.getData().getId());
                        updateNoteSuccess();

                        sendEditNote(NoteUtils.SUCCESS);
                    } else {//创建失败
                        daoManager.setNoteSyncId(note, 0);
                        updateNoteFail();

                        sendEditNote(NoteUtils.FAIL);
                    }

                    break;
                // stateCode 0 passes 0 to updateSyncNode and reports success; codes 20005 and
                // 20000 change nothing; any other code or a null body reports failure through
                // updateNoteFail.
                case 3://笔记编辑更新到服务器之后
                    chapterSaveBean = (ChapterSaveBean) msg.obj;
                    if (chapterSaveBean != null) {
                        if (chapterSaveBean.getStateCode() == 0) {//保存更新成功
                            daoManager.updateSyncNode(note, 0);
                            updateNoteSuccess();

                        } else if (chapterSaveBean.getStateCode() == 20005
                                || chapterSaveBean.getStateCode() == 20000) {//详情没更新到服务器
                        } else {//保存更新失败
                            updateNoteFail();
                        }
                    } else {//保存更新失败
                        updateNoteFail();
                    }

                    break;
                // Only a delete reply with stateCode 0 removes the local note; any other reply
                // leaves it in the database.
                case 4://删除笔记
                    chapterDestroyBean = (ChapterDestroyBean) msg.obj;
                    if (chapterDestroyBean != null && chapterDestroyBean.getStateCode() == 0) {//删除成功
                        // Deletes the local note off the main thread. The note is read here, so a
                        // later sync that replaces the field does not change which note is deleted.
                        final Note delNote = note;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                daoManager.deleteNote(delNote);
                            }
                        }).start();
                    }

                    break;
                // The label list and its cached JSON are replaced only when the reply succeeds
                // with data, so a failed fetch keeps the list loaded in initDatas.
                case 5://获取标签
                    labelsBean = (LabelsBean) msg.obj;
                    if (labelsBean != null && labelsBean.getStateCode() == 0) {//获取成功
                        if (labelsBean.getData() != null) {
                            UserContants.listLabels = labelsBean.getData();

                            SharedUtils.setLabels(HomeActivity.this,
                                    new Gson().toJson(labelsBean));
                        }
                    }

                    break;
                // Reply to the session request sent for ExpiredEventMsg. A valid user replaces
                // both the stored JSON and UserContants.userBean; the userBean field is left
                // alone, so ResumeDatas reports a change only when the unionid differs.
                case 6://更新用户信息
                    userSessionBean = (UserSessionBean) msg.obj;
                    if (userSessionBean != null && userSessionBean.getStateCode() == 0
                            && userSessionBean.getData() != null) {
                        SharedUtils.setUserInfo(HomeActivity.this,
                                new Gson().toJson(userSessionBean.getData()));

                        UserContants.userBean = userSessionBean.getData();
                    }

                    break;
                // The description is put on the update dialog whenever present, even when
                // stateCode is not 0; goUp runs only for stateCode 0 with data, which goUp needs
                // because it dereferences getData().
                case 7://版本更新
                    versionBean = (VersionBean) msg.obj;
                    if (versionBean != null && versionBean.getData() != null
                            && !StringUtils.isEmpty(versionBean.getData().getDescription())) {
                        upDialog.setTvReason(versionBean.getData().getDescription());
                    }
                    if (versionBean != null && versionBean.getStateCode() == 0) {
                        if (versionBean.getData() != null) {
                            goUp();
                        }
                    }

                    break;
                // BIND_AUTO_CREATE creates the service if it is not running; syncBinder arrives
                // later in connection's onServiceConnected. This runs at startup and again for
                // every STARTSERVICE event.
                case BINDSERVICE://开启同步获取服务
                    syncIntent = new Intent(HomeActivity.this, SyncService.class);
                    bindService(syncIntent, connection, Context.BIND_AUTO_CREATE);

                    break;
                // Fired three seconds after the first back press, so a press after that window
                // asks for confirmation again.
                case 66://重置退出标识
                    back = false;

                    break;
                // Posted 500 ms after the editor opens while a list is in edit mode; ends edit
                // mode on the fragment of the tab currently selected.
                case CANCELACTIONMODE://取消编辑状态
                    if (tabIndex == 0 && noteFragment != null) {
                        noteFragment.onCancelEdit();
                    } else if (tabIndex == 1 && fileFragment != null) {
                        fileFragment.onCancelEdit();
                    } else if (tabIndex == 2 && labelFragment != null) {
                        labelFragment.onCancelEdit();
                    }

                    break;
            }
        }
    };

    private UpDialog upDialog;
    private ServiceDialog serviceDialog;
    /**
     * Compares the server version code with this build's verCode: a higher server code shows the
     * update dialog; otherwise a repair value of 0 shows the service dialog, with the server's
     * repair text when there is any. verCode stays 0 if the package lookup in initDatas failed.
     */
    private void goUp() {
        if (versionBean.getData().getVCode() > verCode) {//需要更新应用
            upDialog.setTvReason(versionBean.getData().getDescription());
            upDialog.show();
        } else if (versionBean.getData().getRepair() == 0) {//停止维护
            if (!StringUtils.isEmpty(versionBean.getData().getRepairDesc())) {
                serviceDialog.setTvContent(versionBean.getData().getRepairDesc());
            }

            serviceDialog.show();
        }
    }

    /**
     * True while the file or label tab is selected; ResumeDatas uses it to show the login prompt
     * only on those tabs.
     */
    private boolean tabLogin;
    /**
     * Names the note request in flight: "createChapter", "saveChapter", "delChapter" or empty.
     * onFailure receives no body, so this name is how it picks the recovery for the request that
     * failed.
     */
    private String apiName = "";
    /**
     * Decodes the access key with the secret key through NativeUtils and expects the result to
     * hold two comma-separated parts, written back as access key and secret key. Any exception is
     * dropped, so later uploads run with whatever values the bean holds at that point.
     */
    private void setAsKey() {//解密asKey
        try {
            if (UserContants.qiniuTokenBean != null) {
                String asKey = UserContants.qiniuTokenBean.getData().getAsKey().getAccessKey();
                String sceKey = UserContants.qiniuTokenBean.getData().getAsKey().getSecretKey();
                asKey = NativeUtils.toDecrypt(asKey, sceKey);
                String[] asKeys = asKey.split(",");

                UserContants.qiniuTokenBean.getData().getAsKey().setAccessKey(asKeys[0]);
                UserContants.qiniuTokenBean.getData().getAsKey().setSecretKey(asKeys[1]);
            }
        } catch (Exception e) {
        }
    }

    private void sendEditNote(int type) {
        // Editor notices go out only while the editor is open and the current event asked for
        // sharing (goShare == 1). SUCCESS is used for success and FAIL for failure.
        if (EditorActivity.isEditNote && noteEvent != null && noteEvent.goShare == 1) {
            EditNoteEventMsg editNoteEventMsg = new EditNoteEventMsg();
            editNoteEventMsg.type = type;
            EventBus.getDefault().post(editNoteEventMsg);
        }

    }


    /**
     * Notifies an open file screen and the note list of a synced note. It reads
     * noteEvent.localNoteId when the list fragment exists, so a SAVE must have set noteEvent
     * first. Called on the main thread for server replies and on an async thread after a data-file
     * upload.
     */
    private void updateNoteSuccess() {
        sendFileNote(NoteUtils.SUCCESS, noteEvent, note);
        if (noteFragment != null) noteFragment.updateSuccessNote(noteEvent.localNoteId);
    }

    /**
     * Returns without any notice when note is null or its HTML, with line breaks removed by
     * HtmlToNoBr, equals DaoManager.recordHtml. Otherwise reports FAIL to the file screen and
     * passes the note's current sync id to the list.
     */
    private void updateNoteFail() {
        if (note == null || HtmlStr.HtmlToNoBr(note.getHtml()).equals(HtmlStr.HtmlToNoBr(DaoManager.recordHtml))) {
            return;
        }

        sendFileNote(NoteUtils.FAIL, noteEvent, note);//更新失败
        if (noteFragment != null) noteFragment.updateFailNote(noteEvent.localNoteId, note.getSyncId());
    }

    /**
     * Public and static, so the value is shared by every instance. A tap on the create button sets
     * it so the permission callback knows to create a note; FATRECOVERY and the
     * NoteFragment.itemOnCilck check clear it.
     */
    public static boolean createNote;
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fatCreateNote:
                if (!NetworkUtils.isNetworkConnected(this)) {
                    showFail("请保持网络畅通！");
                    return;
                }

                createNote = true;

                initPermissions();

                break;
            case R.id.rlLoginPit:
                login();

                break;
        }
    }

    /**
     * Skipped, with createNote cleared, while NoteFragment.itemOnCilck is set. The button is
     * disabled at once, and FATRECOVERY re-enables it and clears createNote after 3 s, even when
     * the local note could not be created.
     */
    private void creteNote() {
        if (NoteFragment.itemOnCilck) {
            createNote = false;
            return;
        }

        fatCreateNote.setEnabled(false);

        // createNote(1L) makes a local note under contents 1 and returns its id; an id of 0 or
        // below means no note, so the editor is not opened.
        Long localNoteId = daoManager.createNote(1L);
        if (localNoteId > 0) {
            intent = new Intent(this, EditorActivity.class);
            intent.putExtra("localNoteId", localNoteId);
            Jump(intent, 2008);

            // If a list is in edit mode, CANCELACTIONMODE ends it 500 ms after the editor is
            // launched.
            if (isActionMode) {
                handler.sendEmptyMessageDelayed(CANCELACTIONMODE, 500);
            }
        }
        handler.sendEmptyMessageDelayed(FATRECOVERY, 3000);
    }


    @Override
    public void setContentView() {
        setContentView(R.layout.activity_home);
    }

    @Override
    public void initViews() {
        // Restores the signed-in user from the stored JSON; Gson returns null when no JSON is
        // stored, which this screen treats as signed out.
        UserContants.userBean = new Gson().fromJson(SharedUtils.getUserInfo(this), UserBean.class);

        homeHeaderActionBarView = new HomeHeaderActionBarView(this);
        fatCreateNote = findViewById(R.id.fatCreateNote);
        indicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.viewPager);
        indicatorBg = findViewById(R.id.indicatorBg);
        rlLoginPit = findViewById(R.id.rlLoginPit);

        initEditAlertdialog();
        upDialog = new UpDialog(this);
        serviceDialog = new ServiceDialog(this);
        noticeDialog = new NoticeDialog(this);
    }

    @Override
    public void initDatas() {
        setBar(homeHeaderActionBarView);
        homeHeaderActionBarView.setTitle("简签");

        // Registered here and unregistered in onDestroy; from this point posted objects reach
        // onEventBackgroundThread and onEventQiniuThread.
        EventBus.getDefault().register(this);

        daoManager = DaoManager.getInstance(this);

        userBean = UserContants.userBean;

        UserContants.qiniuTokenBean = SharedUtils.getQiniuAsKey(this);//从本地获取七牛token
        setAsKey();//解密ask字段

        // Kept so ResumeDatas can notice a theme colour changed on another screen.
        themeColor = SharedUtils.getThemeColor(this);

        setEditAlertDialogTitle("新建文件", "输入文件名", 1);

        initBaoApi();

        labelsBean = SharedUtils.getLabels(this);//获取本地标签
        if (labelsBean != null && labelsBean.getData() != null) {
            UserContants.listLabels = labelsBean.getData();
        }

        labelView = new LabelView(this);

        // The service is bound through the handler, so the bind call runs on the main thread.
        handler.sendEmptyMessage(BINDSERVICE);

        getLabels();

        // verCode feeds goUp, the notice check in setDatas and UserContants; page, the package
        // name, is sent with the version query and used for the store link in Up. If the lookup
        // fails, verCode stays 0 and page stays null.
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            verCode = info.versionCode;
            UserContants.verCode = verCode;

            page = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        upDialog.setAppName("Word文档");
        upDialog.setLogo(R.mipmap.ico_logo_word);

        // The version check is sent after verCode is set, since goUp compares the reply against
        // it.
        initVersion();
    }

    private int verCode;
    private String page;
    private void initVersion() {//检查版本更新
        sendParams(baoApiService.appVersion(page), LoadingUtils.NOLOAD);
    }


    private void getLabels() {
        sendParams(apiAskService.labels(), LoadingUtils.NOLOAD);
    }

    private int themeColor;
    private List<String> listTabs;
    private List<HomeFragment> listFragments;
    private HomePagerAdapter homePagerAdapter;
    private NoteFragment noteFragment;
    private FileFragment fileFragment;
    private LabelFragment labelFragment;
    /**
     * Applies the current theme colour to the create button, tab strip and login prompt, and hides
     * the prompt. It dereferences all three fragments, so setDatas must have created them before
     * this runs.
     */
    private void setParameter() {
        fatCreateNote.setBackgroundTintList(getColorStateListTest(SharedUtils.getThemeColor(this)));
        indicatorBg.setBackgroundColor(ContextCompat.getColor(this, SharedUtils.getThemeColor(this)));
        // The first colour is for unselected tab text and the second for the selected tab.
        indicator.setTabTextColors(ContextCompat.getColor(this, org.privevio.lib.R.color.color_transparent_AF),
                ContextCompat.getColor(this, com.luck.picture.lib.R.color.transparent_white));
        indicator.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.color_tab));
        rlLoginPit.setBackgroundColor(ContextCompat.getColor(this, SharedUtils.getThemeColor(this)));
        rlLoginPit.setAlpha(0.6f);
        rlLoginPit.setVisibility(View.GONE);

        fileFragment.setSwipeSchemeColors();
        noteFragment.setSwipeSchemeColors();
        labelFragment.setSwipeSchemeColors();
    }

    @Override
    public void ResumeDatas() {
        homeHeaderActionBarView.setUserData();

        // Colours are reapplied only when the stored theme differs from the one saved here.
        if (themeColor != SharedUtils.getThemeColor(this)) {//改变主题色
            themeColor = SharedUtils.getThemeColor(this);
            setStatusBackgroundColor();

            setParameter();
        }

        // After a login change the prompt is hidden for a signed-in user and, when signed out,
        // shown only while the file or label tab is selected.
        if (isChangeUser()) {
            if (UserContants.userBean != null) {
                rlLoginPit.setVisibility(View.GONE);
            } else {
                if (tabLogin) {
                    rlLoginPit.setVisibility(View.VISIBLE);
                } else {
                    rlLoginPit.setVisibility(View.GONE);
                }
            }
        }
    }

    private NoticeDialog noticeDialog;
    @Override
    public void setDatas() {
        // Requests a fresh upload token at start; a QiniuTokenBean reply is handled as code 1.
        getQiNiuKey();

        // Asks for storage permissions at start; a note is created on grant only if createNote is
        // already true.
        initPermissions();

        listTabs = new ArrayList<>();
        listFragments = new ArrayList<>();

        // Tab titles double as keys: the tab listener matches on the first and third titles, and
        // tabIndex 0, 1 and 2 follow this order and the order of listFragments.
        listTabs.add("笔记");
        listTabs.add("文件");
        listTabs.add("标签");

        noteFragment = new NoteFragment();
        fileFragment = new FileFragment();
        labelFragment = new LabelFragment();
        listFragments.add(noteFragment);
        listFragments.add(fileFragment);
        listFragments.add(labelFragment);

        homePagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), listFragments, listTabs);
        viewPager.setAdapter(homePagerAdapter);
        indicator.setupWithViewPager(viewPager);
        setParameter();


        // Shows the notice only when the installed version code is above the stored one and the
        // notice has not been accepted; onAgrreYes stores acceptance.
        if (verCode > SharedUtils.getVersion(this)
                && !SharedUtils.getNotice(this)) {
            noticeDialog.show();
        }
    }

    @Override
    public void setListener() {
        noticeDialog.setOnNoticeListener(this);
        fatCreateNote.setOnClickListener(this);
        homeHeaderActionBarView.setBarListener(this);
        // The label popup reports to labelFragment, so setDatas must have created the fragment
        // before this call.
        labelView.setOnLabelListener(labelFragment);
        rlLoginPit.setOnClickListener(this);
        upDialog.setUpListener(this);

        indicator.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // tabIndex still holds the previous tab here, so edit mode is cancelled on the tab
                // being left.
                if (isActionMode) {
                    listFragments.get(tabIndex).onCancelEdit();
                }

                // Tabs are identified by their text: the first title is the notes tab, which shows
                // the more-menu icon and the sync button; the other tabs hide sync and show the
                // login prompt when signed out.
                if (listTabs.get(0).equals(tab.getText().toString())) {
                    rlLoginPit.setVisibility(View.GONE);
                    homeHeaderActionBarView.setRightRes(org.privevio.lib.R.mipmap.ico_action_more);
                    homeHeaderActionBarView.setSyncVisible(View.VISIBLE);
                    tabLogin = false;
                    tabIndex = 0;
                } else {
                    tabLogin = true;
                    homeHeaderActionBarView.setSyncVisible(View.GONE);

                    if (UserContants.userBean == null) {
                        rlLoginPit.setVisibility(View.VISIBLE);
                    }

                    if (listTabs.get(2).equals(tab.getText().toString())) {
                        homeHeaderActionBarView.setRightRes(org.privevio.lib.R.mipmap.icon_action_new_root_tag);
                        tabIndex = 2;
                    } else {
                        homeHeaderActionBarView.setRightRes(org.privevio.lib.R.mipmap.icon_action_new_root_folder);
                        tabIndex = 1;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Maps all four state sets to one colour, so the button tint stays the same when enabled,
     * disabled, pressed or unchecked. id is a colour resource id, resolved once here.
     */
    private ColorStateList getColorStateListTest(int id) {
        int[][] states = new int[4][];
        states[0] = new int[]{android.R.attr.state_enabled};
        states[1] = new int[]{-android.R.attr.state_enabled};
        states[2] = new int[]{-android.R.attr.state_checked};
        states[3] = new int[]{android.R.attr.state_pressed};
        int color = ContextCompat.getColor(this, id);
        int[] colors = new int[]{color, color, color, color};
        return new ColorStateList(states, colors);
    }

    /**
     * Receives every posted object on a background thread, so database work and sync requests stay
     * off the main thread; toasts and service binding go through the handler. Note events branch
     * on their type, while ThemeBean and ExpiredEventMsg have their own branches.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(Object object) {
        if (object instanceof NoteEventModel) {//笔记
            NoteEventModel noteEventModel = (NoteEventModel) object;
            Log.e("onEventBackgroundThread", System.currentTimeMillis() + "--" + noteEventModel.type);
            switch (noteEventModel.type) {
                case NoteUtils.UPDATE://保存本地
                    daoManager.updateNote(noteEventModel);

                    break;
                // Stores the image record locally first, then starts its upload.
                case NoteUtils.ADDIMG://保存笔记图片到本地
                    daoManager.addNoteImg(noteEventModel);
                    QiniuUpload.UploadImage(this, noteEventModel);

                    break;
                case NoteUtils.DELIMG://删除笔记图片
                    daoManager.delNoteImg(noteEventModel);

                    break;
                // Records the event in noteEvent before saving, so later results report against
                // it, then saves the local note and starts the server sync.
                case NoteUtils.SAVE:
                    noteEvent = noteEventModel;
                    daoManager.saveNote(noteEventModel, HomeActivity.this);//保存本地笔记
                    //同步到服务器
                    goSyncNote(noteEventModel);

                    break;
                case NoteUtils.GIVEUP://放弃编辑
                    daoManager.giveUp(noteEventModel);
                    break;
                case NoteUtils.UPLOADIMG://上传图片到七牛
                    QiniuUpload.UploadImage(this, noteEventModel);

                    break;
                // The file screen and the note list are told of the move; no Note object is sent
                // with it.
                case NoteUtils.MOVENOTE://本地笔记转换到远程资源列表
                    sendFileNote(NoteUtils.MOVENOTE, noteEventModel, null);
                    if (noteFragment != null) {
                        noteFragment.moveNote(noteEventModel);
                    }

                    break;
                // setMiddenContents returns the changed note, which is passed to the file screen,
                // the label screen and the note list.
                case NoteUtils.DELETENOTE://删除本地笔记
                    Note note = daoManager.setMiddenContents(noteEventModel);
                    sendFileNote(NoteUtils.DELETE, noteEventModel, note);
                    sendLabelNote(NoteUtils.DELETE, noteEventModel, note);

                    if (noteFragment != null) {
                        noteFragment.delNote(noteEventModel, note);
                    }

                    break;
                // Only events that carry a chapter add a row to the note list; the MOVEROOT branch
                // below does the same.
                case NoteUtils.RECOVERYNOTE://更新服务器创建的数据到本地笔记列表
                    if (noteEventModel.chapter != null) {
                        if (noteFragment != null) noteFragment.addNote(noteEventModel.chapter);
                    }

                    break;
                case NoteUtils.MOVEROOT://本地笔记转服务器文档
                    if (noteEventModel.chapter != null) {
                        if (noteFragment != null) noteFragment.addNote(noteEventModel.chapter);
                    }

                    break;
                // Binds the sync service again through the main-thread handler.
                case NoteUtils.STARTSERVICE:
                    handler.sendEmptyMessage(BINDSERVICE);

                    break;
                // Ignored until the service binder is connected, and for contentsId 0 or below.
                case NoteUtils.SYNCGROUNPNOTE://帖子同步
                    if (noteEventModel.contentsId > 0 && syncBinder != null) {
                        syncBinder.goSync(noteEventModel.contentsId);
                    }

                    break;
                // Reloads the note by local id and reports it to the list and the file screen; an
                // id of 0 or a missing note is skipped.
                case NoteUtils.SYNCSUCCESS://帖子同步成功后
                    if (noteEventModel.localNoteId > 0) {
                        Note localNote = daoManager.findNote(noteEventModel.localNoteId);
                        if (localNote != null) {
                            if (noteFragment != null) noteFragment.syncSuccessNote(localNote);
                            sendFileNote(NoteUtils.SYNCSUCCESS, noteEventModel, localNote);
                        }
                    }

                    break;
            }
        } else if (object instanceof ThemeBean) {//主题独立改变
            setStatusBackgroundColor();
        } else if (object instanceof ExpiredEventMsg) {//生成新的user
            if (UserContants.userBean != null) {
                params = new HashMap<String, String>();
                params.put("userType", UserContants.userBean.getUserType() + "");
                params.put("unionid", UserContants.userBean.getUnionid());
                sendParams(apiAskService.userSession(params), LoadingUtils.NOLOAD);
            }
        }
    }

    /**
     * 发送笔记变更通知FileNoteActivity
     *
     * @param type
     */
    private void sendFileNote(int type, NoteEventModel noteEvent, Note note) {
        // note may be null, as for MOVENOTE and for a note that no longer exists in goSyncNote.
        if (FileNotesActivity.isFileNote) {
            FileNoteEnventMsg fileEnventMsg = new FileNoteEnventMsg();
            fileEnventMsg.type = type;
            fileEnventMsg.noteEvent = noteEvent;
            fileEnventMsg.note = note;

            EventBus.getDefault().post(fileEnventMsg);
        }
    }

    /**
     * 发送笔记变更通知LabelNoteActivity
     *
     * @param type
     */
    private void sendLabelNote(int type, NoteEventModel noteEvent, Note note) {
        if (LabelNotesActivity.isLabelNote) {
            LabelNoteEnventMsg labelEnventMsg = new LabelNoteEnventMsg();
            labelEnventMsg.type = type;
            labelEnventMsg.noteEvent = noteEvent;
            labelEnventMsg.note = note;

            EventBus.getDefault().post(labelEnventMsg);
        }
    }

    // 同步笔记到服务器
    private void goSyncNote(NoteEventModel noteEventModel) {
        //查询本地笔记
        note = daoManager.findNote(noteEventModel.localNoteId);//查询完整的笔记

        // Stops before any server call when signed out, when the note no longer exists, or when
        // the event neither leaves the editor (goBack) nor asks to save (goSave). Example: a
        // signed-in save with goBack 0 and goSave 0 only does the local bookkeeping below and
        // returns.
        if (UserContants.userBean == null || note == null || (noteEventModel.goBack == 0 && noteEventModel.goSave == 0)) {//未登录不同步到服务器
            // A note that is missing when the editor is left is treated as deleted and removed
            // from the file screen and the note list.
            if (note == null && noteFragment != null && noteEventModel.goBack == 1) {
                sendFileNote(NoteUtils.DELETE, noteEventModel, note);
                noteFragment.delNote(noteEventModel, note);
            }

            //断网状态下离开笔记本地又没改笔记或者误触编辑按钮
            if (note != null && HtmlStr.HtmlToNoBr(note.getHtml()).equals(HtmlStr.HtmlToNoBr(DaoManager.recordHtml))
                    && noteEventModel.goUserLeave == 0)
                daoManager.updateSyncStatus(note);

            return;
        } else if (noteFragment != null && noteEventModel.goBack == 1) {//服务器未执行保存操作
            sendFileNote(NoteUtils.UPDATE, noteEventModel, note);
            sendLabelNote(NoteUtils.UPDATE, noteEventModel, note);
            noteFragment.updateNote(note);
        }

        //网络未连接
        if (!NetworkUtils.isNetworkConnected(this)) {
            // Offline, only leaving the editor reports anything: the file screen is told, the
            // toast is delayed 500 ms, and updateNoteFail marks the failure. A plain save just
            // returns.
            if (noteEventModel.goBack == 1) {
                sendFileNote(NoteUtils.NOTWORK, noteEventModel, note);
                // Shows the network toast only when neither the file nor the label note screen is
                // open.
                if (!FileNotesActivity.isFileNote && !LabelNotesActivity.isLabelNote) {
                    handler.sendEmptyMessageDelayed(NETWORKNO, 500);
                }
                updateNoteFail();
            }
            return;
        }

        // A note with no desc and no "<img" in its HTML has nothing to store remotely: leaving the
        // editor deletes the remote copy under the current sync id, and a plain save sends
        // nothing.
        if (StringUtils.isEmpty(note.getDesc()) && (StringUtils.isEmpty(note.getHtml()) || note.getHtml().indexOf("<img") < 0)) {//服务端未存储,未上传七牛标识
            if (noteEventModel.goBack == 1)//手动放弃编辑
                delChapter();
            return;
        }

        // Sync id above 0 means a remote copy exists: unchanged HTML, compared with line breaks
        // removed, only updates the local status, while changed HTML is saved to the server.
        if (note.getSyncId() > 0) {//服务器有笔记
            if (HtmlStr.HtmlToNoBr(note.getHtml()).equals(HtmlStr.HtmlToNoBr(DaoManager.recordHtml))) {//内容未改变
                daoManager.updateSyncStatus(note);
                return;
            }

            saveChapter();
        } else if (note.getSyncId() == -1) {//前一个上传任务还没完成，直接退出不作处理
            return;
        } else {// 服务器无笔记
            // -1 marks a create in flight, so a save arriving during it returns at the branch
            // above; the handler's case 2, a null reply or a failure resets it to 0.
            daoManager.setNoteSyncId(note, -1);

            createChapter();
        }
    }

    // 删除远程笔记
    private void delChapter() {
        // apiName is set so onFailure can report a failed delete; a successful reply is handled as
        // code 4.
        Call<ChapterDestroyBean> call = apiAskService.destroyChapter(note.getSyncId());
        apiName = "delChapter";
        sendParams(call, LoadingUtils.NOLOAD);
    }

    // 保存笔记到服务器
    private void saveChapter() {
        // params is shared with other requests, so each request builds a new map. The cover URL is
        // the image host URL from the upload token plus the cover key plus a 150x150 thumbnail
        // query, so the token must already be loaded when a cover exists.
        params = new HashMap<String, String>();
        params.put("id", note.getSyncId() + "");
        params.put("title", note.getTitle());
        params.put("updateTime", note.getUpdateTime() + "");
        params.put("contentsId", note.getContentsId() + "");
        if (note.getNoteImage() != null)
            params.put("imgUrl", UserContants.qiniuTokenBean.getData().getImg().getUrl() +
                    note.getNoteImage().getKey() + "?imageView2/1/w/150/h/150");
        setImgUrlsParams();

        apiName = "saveChapter";
        sendParams(apiAskService.saveEditChapter(params), LoadingUtils.NOLOAD);
    }

    // 保存新创建的笔记到服务器
    private void createChapter() {
        // Sends type 0 with the note's title, see, contentsId and titleStatus; fileUrl is read
        // from note.getFiles(), which must be non-null here.
        params = new HashMap<String, String>();
        params.put("title", note.getTitle());
        params.put("see", note.getSee() + "");
        params.put("contentsId", note.getContentsId() + "");
        params.put("titleStatus", note.getTitleStatus() + "");
        params.put("type", 0 + "");
        if (note.getNoteImage() != null)
            params.put("imgUrl", UserContants.qiniuTokenBean.getData().getImg().getUrl() +
                    note.getNoteImage().getKey() + "?imageView2/1/w/150/h/150");
        params.put("fileUrl", note.getFiles().getFileUrl());
        setImgUrlsParams();

        // Set before sending so a null reply or a failure can roll the sync id back from -1.
        apiName = "createChapter";
        sendParams(apiAskService.createChapter(params), LoadingUtils.NOLOAD);
    }

    // 设置参数
    private void setImgUrlsParams() {
        // Joins image keys and sizes into two parallel comma lists in image order. A size comes
        // from the uploaded image record, else from the local file, else 0. Example: two images,
        // the first uploaded with size 120 and the second only local with file size 3000, give
        // imgUrls "k1,k2" and imgSizes "120,3000".
        List<NoteImages> noteImageses = note.getNoteImages();
        int size = noteImageses.size();
        String imgUrls = "", imgSize = "";
        for (int i = 0; i < size; i++) {
            imgUrls += noteImageses.get(i).getKey() + ",";//原图

            if (noteImageses.get(i).getImage() != null) {
                imgSize += noteImageses.get(i).getImage().getImgSize() + ",";//原图
            } else if (noteImageses.get(i).getLocalImage() != null) {
                imgSize += FileUtils.getFileSize(noteImageses.get(i).getLocalImage().getImgUrl()) + ",";//原图
            } else {
                imgSize += 0 + ",";//原图
            }

        }
        // Drops the trailing comma from both lists; with no images neither parameter is added to
        // the request.
        if (!StringUtils.isEmpty(imgUrls)) {
            imgUrls = imgUrls.substring(0, imgUrls.length() - 1);
            imgSize = imgSize.substring(0, imgSize.length() - 1);
            params.put("imgUrls", imgUrls);
            params.put("imgSizes", imgSize);
        }
    }

    /**
     * Each upload result runs on its own EventBus async thread. Type 1 is success and 2 failure; a
     * key containing ".wl" after its first character marks the note data file, and any other key
     * an image.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventQiniuThread(Object object) {
        if (object instanceof QiniuEventMsg) {
            QiniuEventMsg qiniuEventMsg = (QiniuEventMsg) object;

            switch (qiniuEventMsg.type) {
                case 1:
                    // A data-file upload updates the note's file record and reports the sync as a
                    // success; an image upload only updates its image record.
                    if (qiniuEventMsg.key.indexOf(".wl") > 0) {
                        daoManager.updateNoteFile(qiniuEventMsg);
                        //上传七牛成功
                        updateNoteSuccess();
                    } else {
                        daoManager.updateNoteImg(qiniuEventMsg);
                    }

                    break;
                case 2://七牛上传异常
                    if (qiniuEventMsg.key.indexOf(".wl") > 0) {//数据文件
                        //上传七牛失败
                        updateNoteFail();
                    }

                    // A 401 status or a token error sets the time to 0 on the matching file or
                    // image token; status -1003 or a preQuery network error is only logged. Any
                    // other failure changes no token.
                    if (qiniuEventMsg.info.statusCode == 401
                            || qiniuEventMsg.info.error.equals("expired token")
                            || qiniuEventMsg.info.error.equals("bad token")) {
                        //7牛token过期
                        if (qiniuEventMsg.key.indexOf(".wl") > 0) {
                            UserContants.qiniuTokenBean.getData().getFile().setTime(0);
                        } else {
                            UserContants.qiniuTokenBean.getData().getImg().setTime(0);
                        }
                    } else if (qiniuEventMsg.info.statusCode == -1003
                            || qiniuEventMsg.info.error.equals("Network error during preQuery")) {
                        //网络异常
                        Log.e("qiniu", "Network error during preQuery");

                    }

                    break;
            }
        }
    }

    /**
     * Keeps the binder that SYNCGROUNPNOTE events use; a disconnect leaves the old binder in the
     * field.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            syncBinder = (SyncService.SyncBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private Intent syncIntent;
    private SyncService.SyncBinder syncBinder;
    /**
     * syncIntent exists only after BINDSERVICE has run, so stopService is skipped when the service
     * was never bound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        SyncService.isStart = false;
        if (connection != null) unbindService(connection);
        if (syncIntent != null) stopService(syncIntent);
    }

    /**
     * Asks for storage read and write together; RxPermissions emits one value that is true only
     * when both are granted. creteNote runs on grant only while createNote is set; a refusal shows
     * a toast and leaves createNote as it was.
     */
    protected void initPermissions() {

        RxPermissions permissions = new RxPermissions(HomeActivity.this);
        permissions.request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean granted) {
                if (granted) { // Always true pre-M
                    if (createNote) {
                        creteNote();
                    }
                } else {
                    // Oups permission denied
                    ToastUtils.show(HomeActivity.this, "授权被拒绝");
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Sends the project and bucket names with the stored asKey; a QiniuTokenBean reply is handled
     * as code 1.
     */
    private void getQiNiuKey() {
        params = new HashMap<String, String>();
        params.put("project", "privevio");
        params.put("bucket", "privevioHtml");
        params.put("imgBucket", "privevioImg");
        params.put("asKey", SharedUtils.getAsKey(this));
        sendParams(baoApiService.qiniuToken(params), LoadingUtils.NOLOAD);
    }

    /**
     * Maps the body type to handler codes 1 to 7 and passes the body on to the main thread. An
     * unknown or null body leaves what at 0, which no handler case handles.
     */
    @Override
    public void onSuccess(Response response, int loadingType) {
        super.onSuccess(response, loadingType);

        msg = new Message();
        if (response.body() instanceof QiniuTokenBean) {
            msg.what = 1;
        } else if (response.body() instanceof CreateChapterBean) {
            msg.what = 2;
        } else if (response.body() instanceof ChapterSaveBean) {
            msg.what = 3;
        } else if (response.body() instanceof ChapterDestroyBean) {
            msg.what = 4;
        } else if (response.body() instanceof LabelsBean) {
            msg.what = 5;
        } else if (response.body() instanceof UserSessionBean) {
            msg.what = 6;
        } else if (response.body() instanceof VersionBean) {
            msg.what = 7;
        }

        // A null reply to a create reaches no handler case, so the sync id is reset from -1 to 0
        // and the editor is told of the failure here.
        if (response.body() == null && apiName.equals("createChapter")) {//创建笔记返回null
            sendEditNote(NoteUtils.FAIL);

            daoManager.setNoteSyncId(note, 0);
        }

        msg.obj = response.body();
        handler.sendMessage(msg);

        // Only one request is tracked by name. A request sent before this response arrives
        // overwrites apiName. Only the reply of a create, save or delete (or a null body) clears
        // it, so a startup reply does not hide the tracked request's later failure.
        if (response.body() == null || response.body() instanceof CreateChapterBean
                || response.body() instanceof ChapterSaveBean || response.body() instanceof ChapterDestroyBean) {
            apiName = "";
        }
    }

    /**
     * Only the note requests named in apiName get a recovery: each reports failure through
     * updateNoteFail, and a failed create also resets the sync id to 0 and tells the editor.
     * apiName is then cleared, so failures of other requests do nothing here.
     */
    @Override
    public void onFailure(String errMsg, int loadingType) {
        super.onFailure(errMsg, loadingType);

        if (!StringUtils.isEmpty(apiName)) {
            if (apiName.equals("createChapter") || apiName.equals("saveChapter")
                    || apiName.equals("delChapter")) {
                //同步失败
                updateNoteFail();
            }

            if (apiName.equals("createChapter")) {//创建笔记失败
                sendEditNote(NoteUtils.FAIL);

                daoManager.setNoteSyncId(note, 0);
            }
        }


        apiName = "";
    }

    /**
     * Signed-out users go to the login screen, others to the personal screen.
     */
    @Override
    public void onPersonal() {
        if (UserContants.userBean == null) {//未登录
            Jump(LoginActivity.class);
        } else {
            Jump(PersonalActivity.class);
        }
    }

    /**
     * Created in initDatas and shown in a popup from the label tab's right button.
     */
    private LabelView labelView;
    /**
     * 0 is notes, 1 files and 2 labels, set by the tab listener and read by onRight, onOk and
     * CANCELACTIONMODE.
     */
    private int tabIndex = 0;

    /**
     * Every tab's right button needs a signed-in user and otherwise shows the login prompt. The
     * labels tab opens the label popup, the files tab opens the name dialog for a new file, and
     * the notes tab opens the history menu.
     */
    @Override
    public void onRight(View rightLayout) {
        if (tabIndex == 2) {//新建标签
            if (UserContants.userBean == null) {//未登录
                login();
            } else {
                labelView.setAdapter();
                new XPopup.Builder(this)
                        .asCustom(labelView)
                        .show();
            }
        } else if (tabIndex == 1) {//新建文件
            if (UserContants.userBean == null) {//未登录
                login();
            } else {
                setEditAlertDialogTitle("新建文件", "输入文件名", 1);
                showEditAlertDialog();
            }
        } else {
            if (UserContants.userBean == null) {//未登录
                login();
            } else {
                showMenu(rightLayout);
            }
        }
    }

    /**
     * Public entry for renaming a file: fills the dialog with the old name and puts the cursor at
     * its end; onOk treats the input as a rename only while isActionMode is true.
     */
    public void editFile(String str) {
        etContent.setText(str);
        etContent.setSelection(str.length());

        setEditAlertDialogTitle("修改文件", "输入文件名", 1);
        showEditAlertDialog();
    }

    /**
     * Empty input keeps the dialog open with a toast. In edit mode on the notes tab the text
     * renames notes; otherwise it creates a file, or renames one while in edit mode. The field is
     * cleared at the end so the next dialog opens empty.
     */
    @Override
    protected void onOk() {
        if (StringUtils.isEmpty(etContent.getText().toString())) {
            if (isActionMode && tabIndex == 0) {
                ToastUtils.show(this, "请输入笔记名称");
            } else {
                ToastUtils.show(this, "请输入文件名");
            }
            return;
        }

        dissEditAlertdialog();

        if (isActionMode && tabIndex == 0) {
            if (noteFragment != null) noteFragment.setRename(etContent.getText().toString());
        } else {
            if (fileFragment != null) {
                if (!isActionMode) {
                    fileFragment.createFile(etContent.getText().toString());
                } else {
                    fileFragment.editFile(etContent.getText().toString());
                }
            }
        }

        etContent.setText("");
    }

    @Override
    public void onSyncRefresh() {
        // Sync needs a signed-in user and a connection before unsynced notes are even looked up.
        if (UserContants.userBean == null) {//未登录
            login();
            return;
        }

        if (!NetworkUtils.isNetworkConnected(this)) {
            handler.sendEmptyMessage(NETWORKNO);
            return;
        }

        // Posts a SYNCGROUNPNOTE event for contents 1 only when unsynced notes exist.
        // onEventBackgroundThread passes it to the sync service.
        List<Note> listNotes = daoManager.getUserNoSynctNotes(1L);
        if (listNotes != null && listNotes.size() > 0) {
            NoteEventModel model = new NoteEventModel();
            model.type = NoteUtils.SYNCGROUNPNOTE;
            model.contentsId = 1;
            EventBus.getDefault().post(model);

            homeHeaderActionBarView.startAnimation();
            ToastUtils.show(this, "数据同步中...");
        } else {
            ToastUtils.show(this, "当前目录数据已同步");
        }
    }

    @Override
    public void onActionSearch() {
        // Search needs a signed-in user and is limited to contents 1.
        if (UserContants.userBean == null) {//未登录
            login();
        } else {
            intent = new Intent(this, SearchActivity.class);
            intent.putExtra("contentsId", 1L);
            Jump(intent);
        }
    }

    /**
     * Returns true and adopts the global user when it differs from the snapshot: null to a user, a
     * user to null, or a different unionid. Example: snapshot null and a global user set gives
     * true once, and the next call gives false.
     */
    protected boolean isChangeUser() {//用户登录状态是否发生改变
        if (userBean == null) {
            if (UserContants.userBean != null) {
                userBean = UserContants.userBean;
                return true;
            }
        } else {
            if (UserContants.userBean == null) {
                userBean = UserContants.userBean;
                return true;
            } else if (!userBean.getUnionid().equals(UserContants.userBean.getUnionid())) {//不为同一个id
                userBean = UserContants.userBean;
                return true;
            }
        }
        return false;
    }

    /**
     * Double-back-to-exit flag: the first press sets it and schedules code 66 to clear it after
     * three seconds.
     */
    private boolean back = false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press is handled, and it is always consumed. A second
        // press inside the window moves the task to the background instead of finishing; in edit
        // mode the press does nothing here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (!isActionMode) {
                if (back) {
                    moveTaskToBack(false);
                    return true;
                } else {
                    back = true;
                    handler.sendEmptyMessageDelayed(66, 3000);
                    ToastUtils.show(this, "再按一次退出");
                }
            }


            return true;
        }


        return super.onKeyDown(keyCode, event);
    }


    /**
     * Confirm popup whose confirm button opens the login screen; cancelling does nothing.
     */
    protected void login() {
        new XPopup.Builder(this).asConfirm("登录提示",
                "您未登录，请先进行登录",
                "取消", "去登录",
                new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Jump(LoginActivity.class);
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {
                    }
                }, false)
                .show();
    }

    /**
     * One-item popup; the click is matched by title text, so the title added here and the one
     * checked below must stay equal. It returns false even for a handled click.
     */
    private void showMenu(View anchor) {
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenu().add("历史笔记");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getTitle().toString().equals("历史笔记")) {
                    intent = new Intent(HomeActivity.this, AllNotesHistoryActivity.class);
                    intent.putExtra("contentsId", 1L);
                    Jump(intent);
                }
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Static edit-mode flag shared by all instances and never assigned in this class; the back
     * key, tab changes, note creation and onOk read it.
     */
    public static boolean isActionMode;

    /**
     * Opens the store page for this package name, which initDatas reads; page is null if that
     * lookup failed.
     */
    @Override
    public void Up() {
        //引导用户到应用市场更新
        InstallUtils.goToMarket(this, "market://details?id=" + page);
    }

    /**
     * Shows the service agreement in WebPreviewActivity by its chapter id.
     */
    @Override
    public void onAgree() {//同意并继续
        intent = new Intent(this, WebPreviewActivity.class);
        intent.putExtra("title", "服务协议");
        intent.putExtra("type", PreviewType.BROWSE);
        intent.putExtra("chapterId", ChapterType.AgreementID);
        Jump(intent);
    }

    /**
     * Opens the privacy policy page in WebBrowseActivity.
     */
    @Override
    public void onPolicies() {//隐私政策
        intent = new Intent(this, WebBrowseActivity.class);
        intent.putExtra("url", "http://m.notes.example/pages/policies/policies");
        Jump(intent);
    }

    /**
     * Declining the notice closes the home screen.
     */
    @Override
    public void onAgreeNo() {//退出并关闭应用程序
        finish();
    }

    /**
     * Accepting stores the flag that stops setDatas from showing the notice again.
     */
    @Override
    public void onAgrreYes() {
        SharedUtils.setNotice(this, true);
    }
}
