/*
 * Gson target holding a state code and a full UserBean; with getters only, its fields are set only
 * by parsing.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/user/session: the user with a new token.
 */
public class UserSessionBean {

    private int stateCode;
    private UserBean data;

    public int getStateCode() {
        return stateCode;
    }

    public UserBean getData() {
        return data;
    }
}
