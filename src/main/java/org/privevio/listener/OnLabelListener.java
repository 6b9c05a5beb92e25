package org.privevio.listener;

/**
 * Single callback that delivers the completed label as the msg string.
 */
public interface OnLabelListener {
    void onCompleteLabel(String msg);
}
