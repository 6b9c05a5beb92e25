/*
 * Each destroyed chapter comes back as a full ChapterBean; data is null when the reply omits it.
 */
package org.privevio.lib.bean;

import java.util.List;

/**
 * Reply of v1/chapter/destroys: the chapters destroyed.
 */
public class ChapterDestroysBean {

    private int stateCode;
    private List<ChapterBean> data;

    public int getStateCode() {
        return stateCode;
    }

    public List<ChapterBean> getData() {
        return data;
    }
}
