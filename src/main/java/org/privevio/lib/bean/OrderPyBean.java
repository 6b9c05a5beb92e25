/*
 * Unlike CommonBean, msg sits inside data together with url, so both are read through getData()
 * and are null when data is absent.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/order/pay.
 */
public class OrderPyBean {

    private int stateCode;
    private DataBean data;

    public int getStateCode() {
        return stateCode;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String msg;
        private String url;

        public String getMsg() {
            return msg;
        }

        public String getUrl() {
            return url;
        }
    }
}
