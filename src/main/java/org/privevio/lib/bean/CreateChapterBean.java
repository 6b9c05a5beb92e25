/*
 * id is a long like ChapterBean.id; getData() is null when the reply has no data.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/create: the new chapter id.
 */
public class CreateChapterBean {

    private int stateCode;
    private DataBean data;

    public int getStateCode() {
        return stateCode;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private long id;

        public long getId() {
            return id;
        }
    }
}
