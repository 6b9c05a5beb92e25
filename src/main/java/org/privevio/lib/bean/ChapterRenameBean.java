/*
 * data holds the renamed chapter, null when absent.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/rename.
 */
public class ChapterRenameBean {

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
