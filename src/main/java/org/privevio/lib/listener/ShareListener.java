/*
 * Declares one no-argument callback that an implementer supplies.
 */
package org.privevio.lib.listener;

/**
 * 说明：分享回调
 */
public interface ShareListener {
    void onSuccess();
}
