/*
 * getData() is null when the reply has no data object.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/details.
 */
public class ChapterDetailsBean {

    private int stateCode;
    private ChapterBean data;

    public int getStateCode() {
        return stateCode;
    }

    public ChapterBean getData() {
        return data;
    }
}
