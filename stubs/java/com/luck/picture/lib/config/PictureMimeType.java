// Stand-in for PictureSelector's com.luck.picture.lib.config.PictureMimeType (no fitting version served).
package com.luck.picture.lib.config;

public final class PictureMimeType {

    private static final int TYPE_IMAGE = 1;

    private PictureMimeType() {
    }

    /** Media type of still images (and GIFs where the selection allows them). */
    public static int ofImage() {
        return TYPE_IMAGE;
    }
}
