package org.privevio.lib.bean;

/**
 * An image by URL (chapter cover, message cover).
 */
public class ImagesBean {

    private String imgUrl;

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
