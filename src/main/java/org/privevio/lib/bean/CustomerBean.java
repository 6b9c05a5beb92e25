/*
 * pre_sale keeps the JSON key spelling as its field name and is a String, so Gson reads even a
 * numeric value as text.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/user/customer: the customer service QQ.
 */
public class CustomerBean {

    private int stateCode;
    private DataBean data;

    public int getStateCode() {
        return stateCode;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String pre_sale;

        public String getPre_sale() {
            return pre_sale;
        }
    }
}
