/*
 * Holds only the state code and message of the reply.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/del.
 */
public class ChapterDelBean {

    private int stateCode;
    private String msg;

    public int getStateCode() {
        return stateCode;
    }

    public String getMsg() {
        return msg;
    }
}
