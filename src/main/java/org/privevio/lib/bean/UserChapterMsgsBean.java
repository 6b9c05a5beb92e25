/*
 * Gson target for the user's message list: a state code plus DataBean entries, each carrying a
 * read flag, title and content, the chapter it points to, a cover image and an update time.
 */
package org.privevio.lib.bean;

import java.util.List;

/**
 * Reply of v1/user/chapter/msgs: the user's messages.
 */
public class UserChapterMsgsBean {

    private int stateCode;
    /**
     * Stays null when the reply has no data key, so check it before iterating.
     */
    private List<DataBean> data;

    public int getStateCode() {
        return stateCode;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int id;
        /**
         * The only mutable field, so a message can be marked read locally without fetching the
         * list again.
         */
        private int isRead;
        private String title;
        private String content;
        private long chapterId;
        private ImagesBean cover;
        /**
         * Kept as a string; TimeUtils.dateToTimestamp turns the yyyy-MM-dd HH:mm:ss form into
         * seconds and gives 0 if parsing fails.
         */
        private String updateTime;

        public int getId() {
            return id;
        }

        public int getIsRead() {
            return isRead;
        }

        public void setIsRead(int isRead) {
            this.isRead = isRead;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public long getChapterId() {
            return chapterId;
        }

        public ImagesBean getCover() {
            return cover;
        }

        public String getUpdateTime() {
            return updateTime;
        }
    }
}
