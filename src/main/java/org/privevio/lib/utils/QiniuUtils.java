/*
 * Helpers for the storage SDK: upload tokens from an access and secret key pair, a blocking
 * upload, a batch delete, and a Configuration for the host named in the STORAGE_HOST system
 * property or else zone0. getTime returns epoch seconds, the unit QiniuUpload uses for its
 * 3000-second token reuse window.
 */
package org.privevio.lib.utils;

import com.google.gson.Gson;
import com.longtu.base.util.StringUtils;
import com.qiniu.common.QiniuException;
import com.qiniu.common.Zone;
import com.qiniu.http.Response;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import com.qiniu.storage.model.BatchStatus;
import com.qiniu.storage.model.DefaultPutRet;
import com.qiniu.util.Auth;

public class QiniuUtils {

    public static final String COVERSUFFIX = "?imageView2/1/w/150/h/150";

    public static final String EDITIMGSUFFIX = "?imageView/2/w/750";

    public static final String EDITHTMLBUCKET = "privevioHtml";

    public static final String EDITIMGBUCKET = "privevioImg";

    public static final String TESTBUCKET = "privevioTest";

    public static final String EDITPROJECT = "privevio";

    /**
     * Values placed in QiniuEventMsg.type by QiniuUpload's handlers.
     */
    public static final int UPLOADFAIL = 2;

    public static final int UPLOADSUCCESS = 1;

    public static final int UPLOADPROGRESS = 3;

    public static final int RECORDTOMEDIFF = 2678400;

    public static final int WLTYPE = 2;

    public static final int IMGTYPE = 1;

    /**
     * With an empty or null key the token is scoped to the bucket and accepts any key; otherwise
     * it is limited to that key.
     */
    public static String getToken(String accessKey, String secretKey, String
            bucketName, String keyName) {
        Auth auth = Auth.create(accessKey, secretKey);
        if (StringUtils.isEmpty(keyName)) {
            return auth.uploadToken(bucketName);
        } else {
            return auth.uploadToken(bucketName, keyName);
        }
    }

    /**
     * Blocks until the upload finishes. It returns true only for an OK response and false when the
     * SDK throws QiniuException.
     */
    public static boolean Uplaod(String filePath, String key, String UpToken) {
        try {
            Configuration c = storageConfiguration();
            UploadManager uploadManager = new UploadManager(c);


            //调用put方法上传
            Response res = uploadManager.put(filePath, key, UpToken);
            DefaultPutRet putRet = new Gson().fromJson(res.bodyString(),
                    DefaultPutRet.class);
            return res.isOK();
        } catch (QiniuException e) {
            return false;
        }
    }

    // 批量删除空间的资源
    public static BatchStatus[] delFiles(String accessKey, String secretKey, String
            bucket, String[] keyList) {
        // 实例化一个BucketManager对象
        Configuration cfg = storageConfiguration();
        // All keys are deleted in one batch request. It returns one status per operation, or null
        // when the request throws, so callers must check for null.
        Auth auth = Auth.create(accessKey, secretKey);
        BucketManager bucketManager = new BucketManager(auth, cfg);
        try {
            BucketManager.BatchOperations batchOperations = new BucketManager
                    .BatchOperations();
            batchOperations.addDeleteOp(bucket, keyList);

            BatchStatus[] batchStatusList = bucketManager.batch(batchOperations)
                    .jsonToObject(BatchStatus[].class);
            return batchStatusList;
        } catch (QiniuException ex) {
            // 如果遇到异常，说明删除失败
            return null;
        }
    }


    // 存储服务地址的系统属性（host:port，http）；未设置时使用七牛SDK自带的地址
    public static final String STORAGE_HOST = "privevio.storage.host";

    /**
     * A set host is used for every service endpoint, over plain HTTP because useHttpsDomains is
     * false.
     */
    public static Configuration storageConfiguration() {
        String host = System.getProperty(STORAGE_HOST);
        if (StringUtils.isEmpty(host)) {
            return new Configuration(Zone.zone0());
        }
        Configuration cfg = new Configuration(new Region.Builder().srcUpHost(host).accUpHost(host)
                .iovipHost(host).rsHost(host).rsfHost(host).apiHost(host).build());
        cfg.useHttpsDomains = false;
        return cfg;
    }

    /**
     * Seconds, not milliseconds; the cached token times are stored in this unit.
     */
    public static long getTime() {
        return System.currentTimeMillis() / 1000L;
    }


}
