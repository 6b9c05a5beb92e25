/*
 * Carries one note in two forms: as Gson reads it from a server reply, or as built from a local
 * note, where localId is set and sync can be cleared. FileBean and ChapterImagesBean.ImgBean both
 * get their address prefix from a BaseUrlBean kept apart from their own URL field.
 */
package org.privevio.lib.bean;

import java.util.List;

/**
 * 笔记（服务器返回，或由本地笔记生成）
 */
public class ChapterBean {
    private long id;
    private String title;
    /**
     * Both times stay strings exactly as the reply sends them; nothing here parses them.
     */
    private String updateTime;
    private String createTime;
    private int type;
    private int top;
    private int see;
    private int titleStatus;
    private long contentsId;
    private int broNum;
    private long userId;
    private long qqUserId;
    private long wxUserId;
    private long localId;// 本地笔记ID，服务器的笔记为0
    /**
     * Gson builds the bean through the default constructor, so a reply without a sync key keeps
     * true. A local note stays true unless setSync(false) is called.
     */
    private boolean sync = true;// 服务器的笔记已同步
    private ImagesBean cover;
    private FileBean file;
    /**
     * Null when the reply has no imgs key.
     */
    private List<ChapterImagesBean> imgs;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getUpdateTime() { return updateTime; }
    public void setUpdateTime(String updateTime) { this.updateTime = updateTime; }
    public String getCreateTime() { return createTime; }
    public void setCreateTime(String createTime) { this.createTime = createTime; }
    public void setType(int type) { this.type = type; }
    public void setTop(int top) { this.top = top; }
    public int getSee() { return see; }
    public int getTitleStatus() { return titleStatus; }
    public long getContentsId() { return contentsId; }
    public int getBroNum() { return broNum; }
    public long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    public void setQqUserId(long qqUserId) { this.qqUserId = qqUserId; }
    public void setWxUserId(long wxUserId) { this.wxUserId = wxUserId; }
    public long getLocalId() { return localId; }
    public void setLocalId(long localId) { this.localId = localId; }
    public boolean isSync() { return sync; }
    public void setSync(boolean sync) { this.sync = sync; }
    public ImagesBean getCover() { return cover; }
    public void setCover(ImagesBean cover) { this.cover = cover; }
    public FileBean getFile() { return file; }
    public List<ChapterImagesBean> getImgs() { return imgs; }

    // 笔记文件（.wl）
    public static class FileBean {
        private String fileUrl;
        /**
         * Named after the JSON key base_url; renaming the field breaks the mapping, as no
         * annotation maps it.
         */
        private BaseUrlBean base_url;

        public String getFileUrl() { return fileUrl; }
        public BaseUrlBean getBase_url() { return base_url; }
    }

    // 文件和图片的地址前缀
    public static class BaseUrlBean {
        private String baseUrl;

        public String getBaseUrl() { return baseUrl; }
    }
}
