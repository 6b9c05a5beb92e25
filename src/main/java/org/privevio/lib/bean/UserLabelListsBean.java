/*
 * Gson target for the label-list reply; its data uses the same UserLabelBean shape as
 * UserSaveLabelsBean and UserContants.listUserLabels.
 */
package org.privevio.lib.bean;

import java.util.List;

/**
 * Reply of v1/user/label/lists.
 */
public class UserLabelListsBean {

    private int stateCode;
    private List<UserLabelBean> data;

    public int getStateCode() {
        return stateCode;
    }

    public List<UserLabelBean> getData() {
        return data;
    }
}
