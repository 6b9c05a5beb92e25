// Stand-in for PictureSelector's com.luck.picture.lib.entity.LocalMedia (no fitting version served):
// one picked image file and, when compression was asked for, the file written for it.
package com.luck.picture.lib.entity;

import java.io.Serializable;

/**
 * Serializable here, whereas the library's LocalMedia is Parcelable.
 */
public class LocalMedia implements Serializable {

    private final String path;
    private String compressPath;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }
}
