/*
 * Gson target whose data reuses UserBean.UserVipBean, so vipEndTime is read in seconds here too,
 * as it is for the signed-in user.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/user/vip: the user's VIP state.
 */
public class UserVipInfoBean {

    private int stateCode;
    private UserBean.UserVipBean data;

    public int getStateCode() {
        return stateCode;
    }

    public UserBean.UserVipBean getData() {
        return data;
    }
}
