/*
 * Only imgUrl of the cover object is mapped; the setter lets code build a cover outside
 * deserialization.
 */
package org.privevio.lib.bean;

/**
 * 笔记封面
 */
public class ImagesBean {
    private String imgUrl;

    public String getImgUrl() { return imgUrl; }
    public void setImgUrl(String imgUrl) { this.imgUrl = imgUrl; }
}
