/*
 * Syncs the signed-in user's unsynced notes with a remote API and a Qiniu object store, running as
 * a foreground service. Each start command loads unsynced notes from DaoManager, drops notes with
 * no owner, deletes or remote-destroys empty notes, uploads pending images and note files, and
 * batches the rest into create and save requests. A bound client can run the same note pass for
 * one contents id through SyncBinder. Every reply and every successful upload is posted to one
 * Handler, which switches on a message code and writes the results back to the database. The
 * shared fields listNotes, listCreates, listSaves and delSyncIds carry state from a request to its
 * reply.
 */
package org.privevio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Nullable;

import cn.org.privevio.wordone.R;

import com.google.gson.Gson;
import com.longtu.base.util.FileUtils;
import com.longtu.base.util.StringUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.privevio.lib.api.ApiAskService;
import org.privevio.lib.bean.ChapterDestroysBean;
import org.privevio.lib.bean.ChapterSavesBean;
import org.privevio.lib.bean.CommonBean;
import org.privevio.lib.bean.CreateBean;
import org.privevio.lib.bean.CreatesChapterBean;
import org.privevio.lib.bean.EditImgBean;
import org.privevio.lib.bean.QiniuCommonBean;
import org.privevio.lib.bean.QiniuEventMsg;
import org.privevio.lib.bean.SaveBean;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.dao.EditImage;
import org.privevio.lib.dao.HistoryNote;
import org.privevio.lib.dao.HistoryRecordImage;
import org.privevio.lib.dao.Note;
import org.privevio.lib.dao.NoteEventModel;
import org.privevio.lib.dao.NoteImages;
import org.privevio.lib.dao.QiniuFail;
import org.privevio.lib.http.ReceiveListener;
import org.privevio.lib.http.RequestPresenter;
import org.privevio.lib.utils.EditUtils;
import org.privevio.lib.utils.LoadingUtils;
import org.privevio.lib.utils.NativeUtils;
import org.privevio.lib.utils.NoteUtils;
import org.privevio.lib.utils.QiniuUtils;
import org.privevio.lib.utils.QiniuUpload;
import org.privevio.lib.utils.SharedUtils;
import org.privevio.lib.utils.UserContants;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Receives the RequestPresenter callbacks itself, so onSuccess is the single entry point for every
 * API reply sent from here.
 */
public class SyncService extends Service implements ReceiveListener {

    /**
     * Built once in onCreate against the base URL stored in SharedUtils; every request here goes
     * through it.
     */
    public ApiAskService apiAskService;

    private DaoManager daoManager;

    /**
     * Replaced with a fresh map before each request, so no key from an earlier call leaks into the
     * next one.
     */
    private Map<String, String> params;

    /**
     * Notes of the current sync pass; the cleanup steps shrink it in place, and later replies are
     * matched against whatever it holds at that moment.
     */
    private List<Note> listNotes;

    private UserBean userBean;

    private RequestPresenter requestPresenter;

    private OkHttpClient client;

    private Retrofit retrofit;

    /**
     * Reassigned for every response and every upload completion, so it only ever holds the latest
     * message built.
     */
    private Message msg;

    private static final int UPDATEFILE = 1001;

    private static final int SYNCSTART = 1002;

    private CreatesChapterBean createsChapterBean;

    /**
     * Create and save batches are cleared at the start of each createSaveNotes pass and read again
     * when the matching reply arrives.
     */
    private List<CreateBean> listCreates;

    private int createNum;

    private ChapterDestroysBean chapterDestroysBean;

    /**
     * Server ids sent in the latest destroy request; the code 1 reply reads it and delChapters may
     * reassign it to a subset.
     */
    private String[] delSyncIds;

    private SaveBean saveBean;

    private CreateBean createBean;

    private List<SaveBean> listSaves;

    private ChapterSavesBean chapterSavesBean;

    private int createUpNum;

    private CommonBean commonBean;

    private static final String CHANNEL_ONE_ID = "10000";

    private static final String CHANNEL_ONE_NAME = "简签";

    private QiniuCommonBean qiniuCommonBean;

    /**
     * Read in onDestroy: while true, destroying the service posts a STARTSERVICE event.
     */
    public static boolean isStart = true;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.e("SyncService", "onBind()");
        SyncBinder syncBinder = new SyncBinder();
        return syncBinder;
    }

    /**
     * Binding returns a fresh SyncBinder each time; goSync runs only the note pass, not the image
     * and history cleanup that onStartCommand also runs.
     */
    public class SyncBinder extends Binder {

        public void goSync(long contentsId) {
            SyncData(contentsId);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("SyncService", "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("SyncService", "onCreate()");
        sendNotification();
        requestPresenter = new RequestPresenter(this);
        // Connect and read timeouts of 5 and 10 seconds bound how long each background request can
        // hang.
        client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(SharedUtils.getBaseUrl(this))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        apiAskService = retrofit.create(ApiAskService.class);
        daoManager = DaoManager.getInstance(getApplicationContext());
        initUser();
        // setAsKey runs only when the token bean is loaded here from preferences, not when
        // UserContants already holds one.
        if (UserContants.qiniuTokenBean == null) {
            UserContants.qiniuTokenBean = SharedUtils.getQiniuAsKey(getApplicationContext());
            setAsKey();
        }

        listCreates = new ArrayList<CreateBean>();
        listSaves = new ArrayList<SaveBean>();
    }

    /**
     * Prefers the in-memory user from UserContants and falls back to the JSON stored in
     * preferences only when no user is set yet.
     */
    private void initUser() {
        if (UserContants.userBean != null) {
            userBean = UserContants.userBean;
        }
        if (userBean == null) {
            String strUserInfo = SharedUtils.getUserInfo(getApplicationContext());
            userBean = new Gson().fromJson(strUserInfo, UserBean.class);
        }
    }

    /**
     * Replaces the stored access and secret key with the first and second comma-separated parts
     * returned by NativeUtils.toDecrypt; any exception leaves the rest untouched and is ignored.
     */
    private void setAsKey() {
        try {
            if (UserContants.qiniuTokenBean != null) {
                String cloud = UserContants.qiniuTokenBean.getData().getAsKey().getAccessKey();
                String key = UserContants.qiniuTokenBean.getData().getAsKey().getSecretKey();
                String[] str = NativeUtils.toDecrypt(cloud, key).split(",");
                UserContants.qiniuTokenBean.getData().getAsKey().setAccessKey(str[0]);
                UserContants.qiniuTokenBean.getData().getAsKey().setSecretKey(str[1]);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("SyncService", "onStartCommand()");
        Log.e("SyncService", System.currentTimeMillis() + "");
        // The user is reloaded on every start so ownership checks and request parameters use the
        // current account.
        initUser();
        listNotes = daoManager.getUserNoSynctNotes();
        // Cleanup must run before createSaveNotes: ownerless and empty notes are removed from
        // listNotes first, so only notes with content reach the create and save batches.
        if (listNotes != null && listNotes.size() > 0) {
            delNoUserNotes();
            delNoHtmlNotes();
            createSaveNotes();
        }
        goSyncEditImages();
        goSyncDelImg();
        addRecordQiniuKey();
        goDelHistoryNote();
        goDelHistoryImgs();
        Log.e("SyncService", System.currentTimeMillis() + "");
        // START_STICKY asks the system to recreate the service after it is killed, so the whole
        // pass runs again on the next start.
        return START_STICKY;
    }

    /**
     * Sends every not-yet-synced record image key with its create time as two parallel comma
     * lists; a code 5 reply then marks the records synced.
     */
    private void addRecordQiniuKey() {
        List<HistoryRecordImage> list = daoManager.getNoSyncRecordImages();
        if (null != list && list.size() > 0) {
            int len = list.size();
            String keys = "";
            String createTimes = "";
            for (int i = 0; i < len; i++) {
                keys += list.get(i).getKey() + ",";
                createTimes += list.get(i).getCreateTime() + ",";
            }
            if (!StringUtils.isEmpty(keys) && !StringUtils.isEmpty(createTimes)) {
                try {
                    params = new HashMap<>();
                    // Drops the trailing comma, for example "k1,k2," becomes "k1,k2", so the
                    // server gets exactly one entry per record.
                    keys = keys.substring(0, keys.length() - 1);
                    createTimes = createTimes.substring(0, createTimes.length() - 1);
                    params.put("keys", keys);
                    params.put("createTimes", createTimes);
                    Call<QiniuCommonBean> call = apiAskService.addQiniuKey(params);
                    requestPresenter.sendParams(call, LoadingUtils.NOLOAD);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Deletes the stored images named by the month record images, skipping empty keys, then clears
     * the record table.
     */
    private void goDelHistoryImgs() {
        List<HistoryRecordImage> list = daoManager.getMonthRecordImages();
        if (null != list && list.size() > 0) {
            int len = list.size();
            String keys = "";
            for (int i = 0; i < len; i++) {
                if (!StringUtils.isEmpty(list.get(i).getKey())) {
                    keys += list.get(i).getKey() + ",";
                }
            }
            if (!StringUtils.isEmpty(keys)) {
                Log.e("service", "goDelHistoryImgs");
                keys = keys.substring(0, keys.length() - 1);
                daoManager.delQiniuImgs(keys);
            }
        }
        // Runs even when no keys were found, so the record images are cleared on every pass.
        daoManager.delRecordImages();
    }

    private void goDelHistoryNote() {
        List<HistoryNote> list = daoManager.getMonthAwayHistoryNotes();
        if (null != list && list.size() > 0) {
            int len = list.size();
            for (int i = 0; i < len; i++) {
                Log.e("service", "goDelHistoryNote");
                daoManager.deleteHistoryNote(list.get(i));
            }
        }
    }

    /**
     * The failure rows of type 1 are removed from the store before the image deletion is issued.
     */
    private void goSyncDelImg() {
        List<QiniuFail> list = daoManager.getQiniuFails(1);
        daoManager.delQiniuFails(1);
        if (null != list && list.size() > 0) {
            int len = list.size();
            String keys = "";
            for (int i = 0; i < len; i++) {
                if (!StringUtils.isEmpty(list.get(i).getFiles())) {
                    keys += list.get(i).getFiles() + ",";
                }
            }
            if (!StringUtils.isEmpty(keys)) {
                keys = keys.substring(0, keys.length() - 1);
                daoManager.delQiniuImgs(keys);
            }
        }
    }

    /**
     * Wraps each stored EditImage record in an EditImgBean and sends the list as one JSON string;
     * nothing is sent without a user.
     */
    private void goSyncEditImages() {
        if (userBean != null) {
            List<EditImage> list = daoManager.getEditImages();
            if (list != null && list.size() > 0) {
                int len = list.size();
                List<EditImgBean> listEditImgBeans = new ArrayList<EditImgBean>();
                for (int i = 0; i < len; i++) {
                    EditImgBean editImgBean = new EditImgBean();
                    editImgBean.record = list.get(i).getRecord();
                    listEditImgBeans.add(editImgBean);
                }
                String jsonEdit = new Gson().toJson(listEditImgBeans);

                params = new HashMap<String, String>();
                params.put("unionid", userBean.getUnionid());
                params.put("userType", userBean.getUserType() + "");
                params.put("editJsons", jsonEdit);
                Call<CommonBean> call = apiAskService.editImages(params);
                requestPresenter.sendParams(call, LoadingUtils.NOLOAD);
            }
        }
    }

    private void sendNotification() {
        // Foreground promotion happens only on Android O and later, and it needs a notification
        // channel, created here at minimum importance with no lights, no badge and hidden on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("云端同步")
                    .setContentText("云端数据同步中...")
                    .setWhen(System.currentTimeMillis());

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel oneChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_MIN);
            oneChannel.enableLights(false);
            oneChannel.setShowBadge(false);
            oneChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mNotificationManager.createNotificationChannel(oneChannel);

            builder.setChannelId(CHANNEL_ONE_ID);
            Notification notification = builder.build();
            // Notification id 1 keeps this notification attached to the service for as long as it
            // runs in the foreground.
            startForeground(1, notification);
        }
    }

    @Override
    public void onSuccess(Response response, int loadingType) {
        // Picks the message code from the runtime type of the reply body; a null body or an
        // unlisted type keeps code 0 and falls to the default branch.
        msg = new Message();
        if (response.body() instanceof ChapterDestroysBean) {
            msg.what = 1;
        } else if (response.body() instanceof CreatesChapterBean) {
            msg.what = 2;
        } else if (response.body() instanceof ChapterSavesBean) {
            msg.what = 3;
        } else if (response.body() instanceof CommonBean) {
            msg.what = 4;
        } else if (response.body() instanceof QiniuCommonBean) {
            msg.what = 5;
        }
        msg.obj = response.body();
        handler.sendMessage(msg);
    }

    @Override
    public void onFailure(String error, int loadingType) {

    }

    /**
     * Created during construction of the service, so it runs on the looper of that thread and all
     * reply and upload handling is serialized there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://软删除成功有返回值
                    chapterDestroysBean = (ChapterDestroysBean) msg.obj;
                    if (chapterDestroysBean != null) {
                        Log.e("service", "chapterDestroysBean");
                        if (chapterDestroysBean.getStateCode() == 0) {
                            delChapters();
                        } else if (chapterDestroysBean.getStateCode() == 20000) {
                            destroyChapters();
                        }
                    }
                    break;
                case 2://创建成功
                    createsChapterBean = (CreatesChapterBean) msg.obj;
                    if (createsChapterBean != null && createsChapterBean.getStateCode() == 0) {
                        updateDbCreate();
                    }
                    break;
                case 3://修改成功
                    chapterSavesBean = (ChapterSavesBean) msg.obj;
                    if (chapterSavesBean != null && chapterSavesBean.getStateCode() == 0) {
                        updateSetDb();
                    }
                    break;
                case 4:
                    commonBean = (CommonBean) msg.obj;
                    // the edit-images reply: the edits are kept until the server took them
                    if (commonBean != null && commonBean.getStateCode() == 0) {
                        daoManager.delEditImages();
                    }
                    break;
                case 5:
                    qiniuCommonBean = (QiniuCommonBean) msg.obj;
                    if (qiniuCommonBean != null && qiniuCommonBean.getStateCode() == 0) {
                        daoManager.setSyncRecordImages();
                    }
                    break;

                case UPDATEFILE:
                    QiniuEventMsg eventMsg = (QiniuEventMsg) msg.obj;
                    if (!StringUtils.isEmpty(eventMsg.key)) {
                        // A key containing ".wl" after its first character is treated as a note
                        // file: the note's file is marked uploaded and a sync-success event is
                        // posted for the note whose file URL equals the key; any other key is an
                        // image.
                        if (eventMsg.key.indexOf(".wl") > 0) {
                            daoManager.updateNoteFile(eventMsg.key);
                            sendNote(getNote(eventMsg.key));
                        } else {
                            daoManager.updateNoteImg(eventMsg);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A null note, as getNote returns when no file URL matches, posts nothing.
     */
    private void sendNote(Note note) {
        if (note != null) {
            NoteEventModel newModel = new NoteEventModel();
            newModel.type = NoteUtils.SYNCSUCCESS;
            newModel.localNoteId = note.getId();
            EventBus.getDefault().post(newModel);
        }
    }

    /**
     * Matches each saved entry to the note whose sync id equals its id, marks that note synced and
     * announces it; the inner break stops at the first match.
     */
    private void updateSetDb() {
        int len = listSaves.size();
        int nl = listNotes.size();
        for (int i = 0; i < len; i++) {
            for (int j = 0; j < nl; j++) {
                if (listSaves.get(i).getId() == listNotes.get(j).getSyncId()) {
                    daoManager.setNoteSyncStatus(listNotes.get(j));
                    sendNote(listNotes.get(j));
                    break;
                }
            }
        }
    }

    /**
     * Pairs each created chapter with the note whose local id it echoes, since addCreateNotes sent
     * the note id as localId, and stores the returned server id on that note.
     */
    private void updateDbCreate() {
        if (createsChapterBean.getData() != null && createsChapterBean.getData().size() > 0) {
            int len = createsChapterBean.getData().size();
            int nl = listNotes.size();
            for (int i = 0; i < len; i++) {
                for (int j = 0; j < nl; j++) {
                    if (listNotes.get(j).getId().longValue()
                            == createsChapterBean.getData().get(i).getLocalId()) {
                        daoManager.updateSyncNode(listNotes.get(j),
                                createsChapterBean.getData().get(i).getId());
                        sendNote(listNotes.get(j));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Linear search of the current pass for the note whose file URL equals the uploaded key.
     */
    private Note getNote(String key) {
        int len = listNotes.size();
        for (int i = 0; i < len; i++) {
            if (listNotes.get(i).getFiles() != null && key.equals(listNotes.get(i).getFiles().getFileUrl())) {
                return listNotes.get(i);
            }
        }
        return null;
    }

    /**
     * Splits the requested ids by whether the server listed them: for example, sent 5, 7 and 9
     * with data ids 5 and 9 gives "5,9" to destroyChapters and "7" to setNoteTime.
     */
    private void delChapters() {
        if (chapterDestroysBean.getData() != null && chapterDestroysBean.getData().size() > 0) {
            String strIds = "";
            String strNoExitIds = "";
            int len = delSyncIds.length;
            int chapLen = chapterDestroysBean.getData().size();
            for (int i = 0; i < len; i++) {
                int j = 0;
                // j stays outside the loop so that j equal to chapLen afterwards means no returned
                // entry matched this id.
                for (; j < chapLen; j++) {
                    if (chapterDestroysBean.getData().get(j).getId()
                            == Long.valueOf(delSyncIds[i]).longValue()) {
                        strIds += delSyncIds[i] + ",";
                        break;
                    }
                }
                if (j == chapLen) {
                    strNoExitIds += delSyncIds[i] + ",";
                }
            }
            if (!StringUtils.isEmpty(strIds)) {
                strIds = strIds.substring(0, strIds.length() - 1);
                delSyncIds = strIds.split(",");
                // destroyChapters must run before delSyncIds is reassigned below, because both it
                // and setNoteTime read that shared array.
                destroyChapters();
            }
            if (!StringUtils.isEmpty(strNoExitIds)) {
                strNoExitIds = strNoExitIds.substring(0, strNoExitIds.length() - 1);
                delSyncIds = strNoExitIds.split(",");
                setNoteTime();
            }
        } else {
            // An empty or missing data list sends every requested id to setNoteTime.
            setNoteTime();
        }
    }

    private void setNoteTime() {
        int len = delSyncIds.length;
        for (int i = 0; i < len; i++) {
            daoManager.setNoteDelTime(Long.valueOf(delSyncIds[i]));
        }
    }

    /**
     * Deletes each listed note locally and removes it from listNotes; lowering nl after the
     * removal keeps the inner loop inside the shrunken list.
     */
    private void destroyChapters() {
        int len = delSyncIds.length;
        int nl = listNotes.size();
        for (int i = 0; i < len; i++) {
            int j = 0;
            for (; j < nl; j++) {
                if (Long.valueOf(delSyncIds[i]).longValue() == listNotes.get(j).getSyncId()) {
                    Log.e("service", "destroyChapters");
                    daoManager.deleteNote(listNotes.get(j));
                    listNotes.remove(j);
                    nl--;
                    break;
                }
            }
        }
    }

    private void SyncData(long contentsId) {
        initUser();
        // Ids of zero or below do nothing, and a positive id limits the pass to that contents id.
        if (contentsId > 0) {
            listNotes = daoManager.getUserNoSynctNotes(contentsId);
            if (listNotes != null && listNotes.size() > 0) {
                delNoUserNotes();
                delNoHtmlNotes();
                createSaveNotes();
            }
        }
    }

    /**
     * Notes without user info are given up and removed; j-- and len-- make the loop look at the
     * element that slid into the freed slot, so for A, B, C with A ownerless, B is checked next
     * instead of skipped.
     */
    private void delNoUserNotes() {
        int len = listNotes.size();

        for (int j = 0; j < len; j++) {
            if (listNotes.get(j).getUserInfo() == null) {
                Log.e("service", "delNoUserNotes");
                daoManager.giveUp(listNotes.get(j));
                listNotes.remove(j);
                j--;
                len--;
            }
        }
    }

    /**
     * A note counts as empty when it has no description and its HTML holds no "<img"; an empty
     * note never synced (sync id 0) is deleted locally, while a synced one is queued for remote
     * destruction with its update time.
     */
    private void delNoHtmlNotes() {
        int len = listNotes.size();
        String syncIds = "";
        String updateTimes = "";
        for (int i = 0; i < len; i++) {
            String html = "";
            if (!StringUtils.isEmpty(listNotes.get(i).getHtml())) {
                html = listNotes.get(i).getHtml();
            }
            if (StringUtils.isEmpty(listNotes.get(i).getDesc()) && html.indexOf("<img") < 0) {
                if (listNotes.get(i).getUserInfo() != null) {
                    if (listNotes.get(i).getSyncId() == 0) {
                        Log.e("service", "delNoHtmlNotes");
                        daoManager.deleteNote(listNotes.get(i));
                        // i-- and len-- keep the scan from skipping the note that moves into index
                        // i after the removal.
                        listNotes.remove(i);
                        i--;
                        len--;
                    } else {
                        syncIds += listNotes.get(i).getSyncId() + ",";
                        updateTimes += listNotes.get(i).getUpdateTime() + ",";
                    }
                }
            }
        }
        // Stores the queued ids in delSyncIds so the code 1 reply can be matched against exactly
        // this request.
        if (!StringUtils.isEmpty(syncIds) && userBean != null) {
            syncIds = syncIds.substring(0, syncIds.length() - 1);
            updateTimes = updateTimes.substring(0, updateTimes.length() - 1);
            delSyncIds = syncIds.split(",");
            params = new HashMap<String, String>();
            params.put("ids", syncIds);
            params.put("unionid", userBean.getUnionid());
            params.put("userType", userBean.getUserType() + "");
            params.put("updateTimes", updateTimes);
            Call<ChapterDestroysBean> call = apiAskService.destroyChapters(params);
            requestPresenter.sendParams(call, LoadingUtils.NOLOAD);
        }
    }

    /**
     * Takes the notes that delNoHtmlNotes left alone: those with a description or an image tag.
     */
    private void createSaveNotes() {
        int len = listNotes.size();
        listCreates.clear();
        listSaves.clear();
        createUpNum = 0;
        for (int i = 0; i < len; i++) {
            String html = "";
            if (!StringUtils.isEmpty(listNotes.get(i).getHtml())) {
                html = listNotes.get(i).getHtml();
            }
            if (!StringUtils.isEmpty(listNotes.get(i).getDesc()) || html.indexOf("<img") > -1) {
                if (listNotes.get(i).getUserInfo() != null) {
                    // only sync notes that belong to the current user
                    if (userBean == null
                            || !userBean.getUnionid().equals(listNotes.get(i).getUserInfo().getUnionID())) {
                        continue;
                    }
                    Log.e("service", "createSaveNotes");
                    // For each owned note, uploads start before the note is batched, so upload
                    // completions and API replies arrive later in any order through the handler.
                    daoManager.testingNote(listNotes.get(i));
                    upImages(listNotes.get(i));
                    if (listNotes.get(i).getFiles() != null) {
                        if (!StringUtils.isEmpty(listNotes.get(i).getFiles().getFileUrl())) {
                            UploadFile(listNotes.get(i).getFiles().getFileUrl());
                        }
                    }
                    // Sync id 0 marks a note the server has not seen yet, so it goes to the create
                    // batch; any other id goes to the save batch.
                    if (listNotes.get(i).getSyncId() == 0) {
                        addCreateNotes(listNotes.get(i));
                    } else {
                        addSaveNotes(listNotes.get(i));
                    }
                }
            }
        }
        // The create and save batches are sent as two separate requests, and each reply is matched
        // against its own list.
        if (listCreates.size() > 0) {
            createNum = listCreates.size();
            createNotes();
        }
        if (listSaves.size() > 0) {
            saveChapters();
        }
    }

    private void saveChapters() {
        if (userBean != null) {
            String noteJsons = new Gson().toJson(listSaves);
            params = new HashMap<String, String>();
            params.put("unionid", userBean.getUnionid());
            params.put("userType", userBean.getUserType() + "");
            params.put("noteJsons", noteJsons);
            Log.e("params:", params.toString());
            Call<ChapterSavesBean> call = apiAskService.savesEditChapter(params);
            requestPresenter.sendParams(call, LoadingUtils.NOLOAD);
        }
    }

    private void createNotes() {
        if (userBean != null) {
            String noteJsons = new Gson().toJson(listCreates);
            params = new HashMap<String, String>();
            params.put("unionid", userBean.getUnionid());
            params.put("userType", userBean.getUserType() + "");
            params.put("noteJsons", noteJsons);
            Call<CreatesChapterBean> call = apiAskService.createsChapter(params);
            requestPresenter.sendParams(call, LoadingUtils.NOLOAD);
        }
    }

    /**
     * Uploads only images still in use, whose "img-" plus key appears in the note HTML, that have
     * a local copy but no uploaded image yet.
     */
    private void upImages(Note note) {
        List<NoteImages> list = note.getNoteImages();
        int len = list.size();
        for (int i = 0; i < len; i++) {
            if (note.getHtml() != null && note.getHtml().indexOf("img-" + list.get(i).getKey()) > -1) {
                if (list.get(i).getImage() == null && list.get(i).getLocalImage() != null) {
                    NoteEventModel newModel = new NoteEventModel();
                    newModel.localPath = list.get(i).getLocalImage().getImgUrl();
                    newModel.imgKey = list.get(i).getKey();
                    UploadImage(newModel);
                }
            }
        }
    }

    private void UploadImage(NoteEventModel model) {
        if (UserContants.qiniuTokenBean != null) {
            String token = "";
            // The cached image token is reused while under 3000 seconds old; for example, issued
            // at 1000 and checked at 4500 gives 3500, so a new one is generated and cached with
            // the new time.
            if ((System.currentTimeMillis() / 1000 - UserContants.qiniuTokenBean.getData().getImg().getTime()) > 3000) {
                token = QiniuUtils.getToken(UserContants.qiniuTokenBean.getData().getAsKey().getAccessKey(),
                        UserContants.qiniuTokenBean.getData().getAsKey().getSecretKey(),
                        UserContants.qiniuTokenBean.getData().getImg().getBucket(), null);
                UserContants.qiniuTokenBean.getData().getImg().setUptoken(token);
                UserContants.qiniuTokenBean.getData().getImg().setTime(QiniuUtils.getTime());
            } else {
                token = UserContants.qiniuTokenBean.getData().getImg().getUptoken();
            }
            Upload(model.localPath, model.imgKey, token);
        }
    }

    private void UploadFile(String key) {
        if (UserContants.qiniuTokenBean != null) {
            String token = "";
            // A file token is tied to one key, so it is also regenerated when no key is cached or
            // the cached key differs from this file's key.
            if ((System.currentTimeMillis() / 1000 - UserContants.qiniuTokenBean.getData().getFile().getTime()) > 3000
                    || StringUtils.isEmpty(UserContants.qiniuTokenBean.getData().getFile().getKey())
                    || !UserContants.qiniuTokenBean.getData().getFile().getKey().equals(key)) {
                token = QiniuUtils.getToken(UserContants.qiniuTokenBean.getData().getAsKey().getAccessKey(),
                        UserContants.qiniuTokenBean.getData().getAsKey().getSecretKey(),
                        UserContants.qiniuTokenBean.getData().getFile().getBucket(), key);
                UserContants.qiniuTokenBean.getData().getFile().setUptoken(token);
                UserContants.qiniuTokenBean.getData().getFile().setKey(key);
                UserContants.qiniuTokenBean.getData().getFile().setTime(QiniuUtils.getTime());
            } else {
                token = UserContants.qiniuTokenBean.getData().getFile().getUptoken();
            }
            // The local file lives under EditUtils.getFilePath() and is stored remotely under its
            // bare name as the key.
            Upload(EditUtils.getFilePath() + key, key, token);
        }
    }

    /**
     * Builds an upload manager with a progress recorder in the cache dir; if the recorder cannot
     * be created it stays null. Nothing is uploaded when the token is empty.
     */
    private void Upload(final String filePath, String key, String token) {
        FileRecorder recorder = null;
        try {
            recorder = new FileRecorder(getCacheDir().getPath());
        } catch (Exception e) {
        }
        KeyGenerator keyGen = new KeyGenerator() {
            // Each record name is the key, "_._" and the reversed absolute path, for example key
            // "a.wl" with path "/x/y" gives "a.wl_._y/x/", so the same key from different files
            // keeps separate records.
            public String gen(String key, File file) {
                String path = file.getAbsolutePath();
                StringBuffer sb = new StringBuffer(path);
                return key + "_._" + sb.reverse();
            }
        };
        Configuration config = new Configuration.Builder().recorder(recorder, keyGen)
                .zone(QiniuUpload.storageZone()).build();
        UploadManager uploadManager = new UploadManager(config);
        if (!StringUtils.isEmpty(token)) {
            uploadManager.put(filePath, key, token, upCompletionHandler, uploadOptions);
        }
    }

    private UpCompletionHandler upCompletionHandler = new UpCompletionHandler() {
        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            // Only successful uploads are forwarded; a failed upload posts nothing and its note
            // stays unchanged in the database.
            if (info.isOK()) {
                msg = new Message();
                QiniuEventMsg eventMsg = new QiniuEventMsg();
                eventMsg.info = info;
                eventMsg.key = key;
                msg.what = UPDATEFILE;
                msg.obj = eventMsg;
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * No extra parameters, no MIME type, no CRC check, progress ignored and no cancellation, so
     * every upload runs to completion.
     */
    private UploadOptions uploadOptions = new UploadOptions(null, null, false, new UpProgressHandler() {
        public void progress(String key, double percent) {
        }
    }, new UpCancellationSignal() {
        public boolean isCancelled() {
            return false;
        }
    });

    private void addSaveNotes(Note note) {
        saveBean = new SaveBean();
        saveBean.setId(note.getSyncId());
        saveBean.setUpdateTime(note.getUpdateTime());
        saveBean.setTitle(note.getTitle());
        if (note.getNoteImage() != null) {
            // The cover URL is the image base URL plus the cover key with a query asking the image
            // service for a 150 by 150 thumbnail.
            saveBean.setImgUrl(UserContants.qiniuTokenBean.getData().getImg().getUrl() +
                    note.getNoteImage().getKey() + "?imageView2/1/w/150/h/150");
        }
        List<NoteImages> list = note.getNoteImages();
        int len = list.size();
        String strKeys = "";
        String strSizes = "";
        // Keys and sizes are built as parallel comma lists, with the size taken from the uploaded
        // image, else the local file, else 0; for example keys a, b, c give sizes "2048,<local
        // size>,0", one size per key.
        for (int i = 0; i < len; i++) {
            strKeys += list.get(i).getKey() + ",";
            if (list.get(i).getImage() != null) {
                strSizes += list.get(i).getImage().getImgSize() + ",";
            } else if (list.get(i).getLocalImage() != null) {
                strSizes += FileUtils.getFileSize(list.get(i).getLocalImage().getImgUrl()) + ",";
            } else {
                strSizes += 0 + ",";
            }
        }
        if (!StringUtils.isEmpty(strKeys) && !StringUtils.isEmpty(strSizes)) {
            strKeys = strKeys.substring(0, strKeys.length() - 1);
            strSizes = strSizes.substring(0, strSizes.length() - 1);
            saveBean.setImgUrls(strKeys);
            saveBean.setImgSizes(strSizes);
        }
        listSaves.add(saveBean);
    }

    private void addCreateNotes(Note note) {
        createBean = new CreateBean();
        createBean.setTitle(note.getTitle());
        createBean.setContentsId(note.getContentsId() + "");
        createBean.setSee(note.getSee() + "");
        // Every note is created with type "0", and localId carries the local note id so the reply
        // can be matched back in updateDbCreate.
        createBean.setType("0");
        createBean.setTitleStatus(note.getTitleStatus());
        createBean.setFileUrl(note.getFiles() != null ? note.getFiles().getFileUrl() : null);
        createBean.setLocalId(note.getId() + "");
        if (note.getNoteImage() != null) {
            createBean.setImgUrl(UserContants.qiniuTokenBean.getData().getImg().getUrl() +
                    note.getNoteImage().getKey() + "?imageView2/1/w/150/h/150");
        }
        List<NoteImages> list = note.getNoteImages();
        int len = list.size();
        String strKeys = "";
        String strSizes = "";
        for (int i = 0; i < len; i++) {
            strKeys += list.get(i).getKey() + ",";
            if (list.get(i).getImage() != null) {
                strSizes += list.get(i).getImage().getImgSize() + ",";
            } else if (list.get(i).getLocalImage() != null) {
                strSizes += FileUtils.getFileSize(list.get(i).getLocalImage().getImgUrl()) + ",";
            } else {
                strSizes += 0 + ",";
            }
        }
        if (!StringUtils.isEmpty(strKeys) && !StringUtils.isEmpty(strSizes)) {
            strKeys = strKeys.substring(0, strKeys.length() - 1);
            strSizes = strSizes.substring(0, strSizes.length() - 1);
            createBean.setImgUrls(strKeys);
            createBean.setImgSizes(strSizes);
        }
        listCreates.add(createBean);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posts STARTSERVICE on EventBus when the static flag is set; the service itself does not
        // restart here.
        if (isStart) {
            NoteEventModel newModel = new NoteEventModel();
            newModel.type = NoteUtils.STARTSERVICE;
            EventBus.getDefault().post(newModel);
        }
        Log.e("SyncService", "onDestroy()");
    }
}
