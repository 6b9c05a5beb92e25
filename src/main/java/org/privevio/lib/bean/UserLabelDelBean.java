/*
 * Gson target for the label-delete reply: a state code, the server message and, in data, the id of
 * the label to drop from local lists.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/user/label/del.
 */
public class UserLabelDelBean {

    private int stateCode;
    private String msg;
    private DataBean data;

    public int getStateCode() {
        return stateCode;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int labelId;

        public int getLabelId() {
            return labelId;
        }
    }
}
