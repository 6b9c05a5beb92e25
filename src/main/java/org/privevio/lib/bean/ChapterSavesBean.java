/*
 * Only the state code is mapped; Gson drops other keys.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/save/edits.
 */
public class ChapterSavesBean {

    private int stateCode;

    public int getStateCode() {
        return stateCode;
    }
}
