/*
 * Each entry wraps its image in an img object, so readers go through getImg(), which is null if
 * that key is absent.
 */
package org.privevio.lib.bean;

/**
 * 服务器笔记的图片
 */
public class ChapterImagesBean {
    private ImgBean img;

    public ImgBean getImg() { return img; }

    public static class ImgBean {
        private String imgUrl;// 七牛的key
        private long imgSize;
        /**
         * Shares ChapterBean.BaseUrlBean for its address prefix.
         */
        private ChapterBean.BaseUrlBean base_url;

        public String getImgUrl() { return imgUrl; }
        public long getImgSize() { return imgSize; }
        public ChapterBean.BaseUrlBean getBase_url() { return base_url; }
    }
}
