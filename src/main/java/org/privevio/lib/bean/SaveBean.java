/*
 * A note the caller fills through setters before it is serialised; id is the only field that can
 * be read back, and Gson writes every field under its own name.
 */
package org.privevio.lib.bean;

/**
 * A note to save, one element of v1/chapter/save/edits' noteJsons.
 */
public class SaveBean {

    private long id;
    private long updateTime;
    private String title;
    private String imgUrl;
    /**
     * imgUrls and imgSizes are single strings, not lists, so any multi-image encoding is left to
     * the caller.
     */
    private String imgUrls;
    private String imgSizes;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setTitle(String title) {
        this.title = title;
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
