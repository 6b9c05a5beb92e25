/*
 * Uploads note files and images to cloud storage and reports progress and results on the default
 * EventBus. UploadFile and UploadImage each choose an upload token from the shared
 * UserContants.qiniuTokenBean, either reusing the cached one or creating one with
 * QiniuUtils.getToken and writing the token and time back. Both then call Upload, which builds a
 * new UploadManager with a resume recorder in the app cache directory and the zone from
 * storageZone. Every upload shares the static completion handler and options built in the static
 * block, so listeners can tell uploads apart only by key. Nothing happens when qiniuTokenBean is
 * null.
 */
package org.privevio.lib.utils;

import android.content.Context;

import com.longtu.base.util.StringUtils;
import com.qiniu.android.common.FixedZone;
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

import org.greenrobot.eventbus.EventBus;
import org.privevio.lib.bean.QiniuEventMsg;
import org.privevio.lib.dao.NoteEventModel;
import org.json.JSONObject;

public class QiniuUpload {

    private static UploadOptions uploadOptions;
    private static UpCompletionHandler upCompletionHandler;

    //笔记上传
    public static void UploadFile(Context context, final String fileName) {
        //七牛云token配置
        if (UserContants.qiniuTokenBean != null) {
            // The cached token is reused only if it is no more than 3000 seconds old and was
            // issued for this same fileName. Example: time 1000 and now 3999 gives 2999, so it is
            // reused if the key matches. Otherwise a new token is created for this key, and the
            // cache is overwritten with the token, the key and QiniuUtils.getTime.
            String uptoken = "";
            //在50分钟内沿用旧的token
            if (System.currentTimeMillis() / 1000L - UserContants
                    .qiniuTokenBean.getData().getFile().getTime() <= 3000L &&
                    !StringUtils.isEmpty(UserContants.qiniuTokenBean.getData()
                            .getFile().getKey())
                    && UserContants.qiniuTokenBean.getData().getFile().getKey
                    ().equals(fileName)) {
                uptoken = UserContants.qiniuTokenBean.getData().getFile().getUptoken();
            } else {
                uptoken = QiniuUtils.getToken(UserContants.qiniuTokenBean.getData().getAsKey
                        ().getAccessKey(), UserContants.qiniuTokenBean.getData()
                        .getAsKey().getSecretKey(), UserContants.qiniuTokenBean
                        .getData().getFile().getBucket(), fileName);
                //重新获取token和key
                UserContants.qiniuTokenBean.getData().getFile().setUptoken(uptoken);
                UserContants.qiniuTokenBean.getData().getFile().setKey(fileName);
                UserContants.qiniuTokenBean.getData().getFile().setTime(QiniuUtils
                        .getTime());
            }
            // The local file is the EditUtils path joined with fileName, and fileName is also the
            // storage key.
            Upload(context, EditUtils.getFilePath() + fileName, fileName, uptoken);
        }
    }

    //图片上传
    public static void UploadImage(Context context, NoteEventModel noteEventModel) {
        //七牛云token配置
        if (UserContants.qiniuTokenBean != null) {
            // Image tokens are created with a null key, so they are scoped to the bucket and
            // reused for any image until 3000 seconds have passed. Only the token and time are
            // cached.
            String uptoken;
            //在50分钟内沿用旧的token
            if (System.currentTimeMillis() / 1000L - UserContants
                    .qiniuTokenBean.getData().getImg().getTime() > 3000L) {
                uptoken = QiniuUtils.getToken(UserContants.qiniuTokenBean.getData().getAsKey
                        ().getAccessKey(), UserContants.qiniuTokenBean.getData()
                        .getAsKey().getSecretKey(), UserContants.qiniuTokenBean
                        .getData().getImg().getBucket(), null);
                //重新获取token和key
                UserContants.qiniuTokenBean.getData().getImg().setUptoken(uptoken);
                UserContants.qiniuTokenBean.getData().getImg().setTime(QiniuUtils
                        .getTime());
            } else {
                uptoken = UserContants.qiniuTokenBean.getData().getImg().getUptoken();
            }
            Upload(context, noteEventModel.localPath, noteEventModel.imgKey, uptoken);
        }
    }

    /**
     * Called by the SDK during uploads; each call posts an UPLOADPROGRESS event carrying the key
     * and percent.
     */
    private static UpProgressHandler handler = new UpProgressHandler() {
        @Override
        public void progress(String key, double percent) {
            QiniuEventMsg eventMsg = new QiniuEventMsg();
            eventMsg.type = QiniuUtils.UPLOADPROGRESS;
            eventMsg.percent = percent;
            eventMsg.key = key;
            EventBus.getDefault().post(eventMsg);
        }
    };

    /**
     * Always returns false, so uploads started here are never cancelled through this signal.
     */
    private static UpCancellationSignal upCancellationSignal = new
            UpCancellationSignal() {
                @Override
                public boolean isCancelled() {
                    return false;
                }
            };

    static {
        // Posts UPLOADSUCCESS or UPLOADFAIL according to info.isOK, with the ResponseInfo and key
        // attached, so listeners get failure details.
        upCompletionHandler = new UpCompletionHandler() {
            @Override
            public void complete(final String key, ResponseInfo info,
                                 JSONObject response) {
                QiniuEventMsg eventMsg = new QiniuEventMsg();
                if (info.isOK()) {
                    eventMsg.type = QiniuUtils.UPLOADSUCCESS;
                } else {
                    eventMsg.type = QiniuUtils.UPLOADFAIL;
                }
                eventMsg.info = info;
                eventMsg.key = key;
                EventBus.getDefault().post(eventMsg);
            }
        };
        // No extra parameters or MIME type, CRC checking off, and the shared progress handler and
        // cancel signal above.
        uploadOptions = new UploadOptions(null, null, false,
                handler, upCancellationSignal);
    }

    // 存储服务地址（QiniuUtils.STORAGE_HOST）；null时SDK自动选择七牛的地址
    public static FixedZone storageZone() {
        // Reads the same system property as QiniuUtils.storageConfiguration, so both SDKs target
        // the same host.
        String host = System.getProperty(QiniuUtils.STORAGE_HOST);
        return StringUtils.isEmpty(host) ? null : new FixedZone(new String[]{host});
    }

    private static void Upload(Context context, String filePath, String key, String uptoken) {

        //记录文件上传地址
        FileRecorder fileRecorder = null;
        try {
            // If creation throws, fileRecorder stays null and is passed on as is.
            fileRecorder = new FileRecorder(context.getCacheDir().getPath());
        } catch (Exception e) {

        }
        // 自定义key
        KeyGenerator keyGen = new KeyGenerator() {
            public String gen(String key, File file) {
                // The recorder's record name combines the key with the reversed absolute path.
                // Example: key "a.html" and path "/x/y" give "a.html_._y/x/".
                return key + "_._" + new StringBuffer(file.getAbsolutePath()).reverse();
            }
        };
        Configuration config = new Configuration.Builder()
                .recorder(fileRecorder, keyGen)
                .zone(storageZone())
                .build();

        UploadManager uploadManager = new UploadManager(config);
        // With an empty token no upload starts, so neither a progress nor a completion event is
        // posted.
        if (!StringUtils.isEmpty(uptoken)) {
            uploadManager.put(filePath, key, uptoken,
                    upCompletionHandler, uploadOptions);
        }
    }

}
