/*
 * Only the state code is mapped; Gson drops other keys.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/save/edit.
 */
public class ChapterSaveBean {

    private int stateCode;

    public int getStateCode() {
        return stateCode;
    }
}
