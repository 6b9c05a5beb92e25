/*
 * Holds only the state code and message of the reply.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/user/contents/del.
 */
public class DelContentsBean {

    private int stateCode;
    private String msg;

    public int getStateCode() {
        return stateCode;
    }

    public String getMsg() {
        return msg;
    }
}
