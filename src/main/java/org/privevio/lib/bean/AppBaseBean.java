/*
 * Gson fills DataBean from the data object and AppBean from its app object. Field names must match
 * the JSON keys, defalutImgUrl spelling included, or the value stays null or 0.
 */
package org.privevio.lib.bean;

/**
 * Reply of app/baseUrl: the app's configuration.
 */
public class AppBaseBean {

    private int stateCode;
    private DataBean data;

    public int getStateCode() {
        return stateCode;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * A key missing from the reply leaves its string null and its int 0.
     */
    public static class DataBean {

        private String baseUrl;
        private String asKey;
        private String defalutImgUrl;
        private String shareBaseUrl;
        private int shareNum;
        private int upgrade;
        private AppBean app;

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getAsKey() {
            return asKey;
        }

        public String getDefalutImgUrl() {
            return defalutImgUrl;
        }

        public String getShareBaseUrl() {
            return shareBaseUrl;
        }

        public int getShareNum() {
            return shareNum;
        }

        public int getUpgrade() {
            return upgrade;
        }

        public AppBean getApp() {
            return app;
        }
    }

    /**
     * Only qqone of the app object is mapped; Gson ignores the other keys.
     */
    public static class AppBean {

        private int qqone;

        public int getQqone() {
            return qqone;
        }
    }
}
