/*
 * Only the state code is mapped; Gson drops other keys.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/exist (0 exists, 20018 gone).
 */
public class ChapterExistBean {

    private int stateCode;

    public int getStateCode() {
        return stateCode;
    }
}
