// Stand-in for PictureSelector's com.luck.picture.lib.PictureSelectionModel (no fitting version served):
// the picker's settings. The picker stand-in honours the selection counts and mode, GIFs, compression
// (path and minimum size) and echoes imgId; the preview, camera, crop and animation settings concern
// screens it does not have and are accepted without effect.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

public class PictureSelectionModel {

    private final Activity activity;
    private final Intent intent;

    PictureSelectionModel(Activity activity) {
        this.activity = activity;
        intent = new Intent(activity, PictureSelectorActivity.class);
    }

    public PictureSelectionModel maxSelectNum(int count) {
        intent.putExtra(PictureSelectorActivity.MAX_SELECT, count);
        return this;
    }

    public PictureSelectionModel minSelectNum(int count) {
        intent.putExtra(PictureSelectorActivity.MIN_SELECT, count);
        return this;
    }

    /**
     * Ignored here; in PictureSelector it sets how many columns the image grid shows.
     */
    public PictureSelectionModel imageSpanCount(int count) {
        return this;
    }

    /** Handed back unchanged in the result intent's "imgId" extra. */
    public PictureSelectionModel imgId(String imgId) {
        intent.putExtra(PictureSelectorActivity.IMG_ID, imgId);
        return this;
    }

    /** 1 picks a single image, otherwise several. */
    public PictureSelectionModel selectionMode(int mode) {
        intent.putExtra(PictureSelectorActivity.SELECTION_MODE, mode);
        return this;
    }

    public PictureSelectionModel previewImage(boolean enable) {
        return this;
    }

    public PictureSelectionModel previewVideo(boolean enable) {
        return this;
    }

    public PictureSelectionModel enablePreviewAudio(boolean enable) {
        return this;
    }

    public PictureSelectionModel isCamera(boolean enable) {
        return this;
    }

    public PictureSelectionModel isZoomAnim(boolean enable) {
        return this;
    }

    public PictureSelectionModel compress(boolean enable) {
        intent.putExtra(PictureSelectorActivity.COMPRESS, enable);
        return this;
    }

    /**
     * Ignored here; in PictureSelector it chooses between synchronous and asynchronous
     * compression.
     */
    public PictureSelectionModel synOrAsy(boolean sync) {
        return this;
    }

    public PictureSelectionModel compressSavePath(String path) {
        intent.putExtra(PictureSelectorActivity.COMPRESS_PATH, path);
        return this;
    }

    /**
     * Ignored here; in PictureSelector it sets the size Glide loads the grid thumbnails at.
     */
    public PictureSelectionModel glideOverride(int width, int height) {
        return this;
    }

    public PictureSelectionModel withAspectRatio(int x, int y) {
        return this;
    }

    public PictureSelectionModel hideBottomControls(boolean hide) {
        return this;
    }

    public PictureSelectionModel isGif(boolean enable) {
        intent.putExtra(PictureSelectorActivity.GIF, enable);
        return this;
    }

    public PictureSelectionModel freeStyleCropEnabled(boolean enable) {
        return this;
    }

    public PictureSelectionModel circleDimmedLayer(boolean enable) {
        return this;
    }

    public PictureSelectionModel showCropFrame(boolean show) {
        return this;
    }

    public PictureSelectionModel showCropGrid(boolean show) {
        return this;
    }

    /**
     * Ignored here; in PictureSelector it plays a sound when an image is selected.
     */
    public PictureSelectionModel openClickSound(boolean enable) {
        return this;
    }

    public PictureSelectionModel isDragFrame(boolean enable) {
        return this;
    }

    /** Files up to this size in KB are returned uncompressed. */
    public PictureSelectionModel minimumCompressSize(int kb) {
        intent.putExtra(PictureSelectorActivity.MIN_COMPRESS_KB, kb);
        return this;
    }

    public void forResult(int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
