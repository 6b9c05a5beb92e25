/*
 * Holds a state code, a message and UserLabelBean entries of the same shape as the list reply, so
 * the result can replace the local list directly.
 */
package org.privevio.lib.bean;

import java.util.List;

/**
 * Reply of v1/user/label/save: the user's labels after the save.
 */
public class UserSaveLabelsBean {

    private int stateCode;
    private String msg;
    private List<UserLabelBean> data;

    public int getStateCode() {
        return stateCode;
    }

    public String getMsg() {
        return msg;
    }

    public List<UserLabelBean> getData() {
        return data;
    }
}
