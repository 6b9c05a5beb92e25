/*
 * The note list is nested one level down inside data, with a msgNum count beside it. A missing
 * data object gives getData() null, and missing inner keys give null or 0.
 */
package org.privevio.lib.bean;

import java.util.List;

/**
 * Reply of v1/chapter/getChapters.
 */
public class ChaptersBean {

    private int stateCode;
    private DataBean data;

    public int getStateCode() {
        return stateCode;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<ChapterBean> chapters;
        private int msgNum;

        public List<ChapterBean> getChapters() {
            return chapters;
        }

        public int getMsgNum() {
            return msgNum;
        }
    }
}
