/*
 * Only the state code is mapped; Gson drops any other reply keys.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/destroy.
 */
public class ChapterDestroyBean {

    private int stateCode;

    public int getStateCode() {
        return stateCode;
    }
}
