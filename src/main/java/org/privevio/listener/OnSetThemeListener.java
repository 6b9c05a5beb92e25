/*
 * Single callback carrying the position of the chosen theme entry.
 */
package org.privevio.listener;

public interface OnSetThemeListener {
    void onSetTheme(int position);
}
