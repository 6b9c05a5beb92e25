/*
 * A write-only holder that Gson serializes. contentsId, see, type and localId are strings, so
 * callers convert numbers first and they go out quoted. titleStatus goes out as a JSON number, and
 * fields left unset stay null, which Gson omits by default.
 */
package org.privevio.lib.bean;

/**
 * A note to create, one element of v1/chapter/creates' noteJsons.
 */
public class CreateBean {

    private String title;
    private String contentsId;
    private String see;
    private String type;
    private int titleStatus;
    private String fileUrl;
    /**
     * The reply in CreatesChapterBean echoes this back for each note, which ties each server id to
     * its local note.
     */
    private String localId;
    private String imgUrl;
    private String imgUrls;
    private String imgSizes;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContentsId(String contentsId) {
        this.contentsId = contentsId;
    }

    public void setSee(String see) {
        this.see = see;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTitleStatus(int titleStatus) {
        this.titleStatus = titleStatus;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setImgUrls(String imgUrls) {
        this.imgUrls = imgUrls;
    }

    public void setImgSizes(String imgSizes) {
        this.imgSizes = imgSizes;
    }
}
