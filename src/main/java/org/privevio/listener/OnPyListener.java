/*
 * Two no-argument callbacks, one per option: onPyAli and onPyWx.
 */
package org.privevio.listener;

public interface OnPyListener {
    void onPyAli();

    void onPyWx();
}
