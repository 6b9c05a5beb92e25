/*
 * data holds the restored chapter as a ChapterBean, null when the reply omits it.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/recovery: the restored chapter.
 */
public class ChapterRecoveryBean {

    private int stateCode;
    private String msg;
    private ChapterBean data;

    public int getStateCode() {
        return stateCode;
    }

    public String getMsg() {
        return msg;
    }

    public ChapterBean getData() {
        return data;
    }
}
