package org.privevio.listener;

/**
 * Single callback that delivers the chosen label ids, joined with commas.
 */
public interface OnLabelListener {
    void onCompleteLabel(String labelIds);
}
