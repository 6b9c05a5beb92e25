/*
 * Gson fills data with the key pair and two bucket entries, file and img, which share the
 * BucketBean shape. Setters on data.img, the key pair and the bucket's url, key, uptoken and time
 * let a copy be built or updated outside Gson. Because the same bean is kept as JSON, whatever is
 * set here is written into the stored copy too.
 */
package org.privevio.lib.bean;

/**
 * 七牛配置（qiniu/cinfo），也以JSON保存在SharedUtils.setQiniuAsKey中
 */
public class QiniuTokenBean {
    /**
     * stateCode and msg have no getters; only data is read back.
     */
    private int stateCode;
    private String msg;
    private DataBean data;

    public DataBean getData() { return data; }
    public void setData(DataBean data) { this.data = data; }

    public static class DataBean {
        private AsKeyBean asKey;
        private BucketBean file;
        /**
         * file and img share a type, but only img has a setter on DataBean.
         */
        private BucketBean img;

        public AsKeyBean getAsKey() { return asKey; }
        public BucketBean getFile() { return file; }
        public BucketBean getImg() { return img; }
        public void setImg(BucketBean img) { this.img = img; }
    }

    public static class AsKeyBean {
        /**
         * The key pair is held as plain strings and goes into the stored JSON with the rest of the
         * bean.
         */
        private String accessKey;
        private String secretKey;

        public String getAccessKey() { return accessKey; }
        public void setAccessKey(String accessKey) { this.accessKey = accessKey; }
        public String getSecretKey() { return secretKey; }
        public void setSecretKey(String secretKey) { this.secretKey = secretKey; }
    }

    // 空间：url为公开地址前缀，uptoken在time（秒）签发，key为其限定的文件
    public static class BucketBean {
        private String bucket;
        private String url;
        private String key;
        private String uptoken;
        /**
         * Seconds, not milliseconds, so token age is System.currentTimeMillis() / 1000 minus time.
         * For example, with time 1000 and now 4600 s, the token is 3600 s old.
         */
        private long time;

        public String getBucket() { return bucket; }
        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public String getKey() { return key; }
        public void setKey(String key) { this.key = key; }
        public String getUptoken() { return uptoken; }
        public void setUptoken(String uptoken) { this.uptoken = uptoken; }
        public long getTime() { return time; }
        public void setTime(long time) { this.time = time; }
    }
}
