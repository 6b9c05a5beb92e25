/*
 * Replies with only stateCode and msg map here; Gson ignores any other keys.
 */
package org.privevio.lib.bean;

/**
 * Generic server reply: state code and message.
 */
public class CommonBean {

    private int stateCode;
    private String msg;

    public int getStateCode() {
        return stateCode;
    }

    public String getMsg() {
        return msg;
    }
}
