/*
 * Gson target shared by the login and start replies: a state code, a message and the UserBean the
 * app keeps.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/user/{name}/login and v1/user/start.
 */
public class UserLoginBean {

    private int stateCode;
    private String msg;
    private UserBean data;

    public int getStateCode() {
        return stateCode;
    }

    public String getMsg() {
        return msg;
    }

    public UserBean getData() {
        return data;
    }
}
