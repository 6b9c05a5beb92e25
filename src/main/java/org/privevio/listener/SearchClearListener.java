/*
 * Single callback reporting the position of the entry to clear.
 */
package org.privevio.listener;

public interface SearchClearListener {
    void onClear(int position);
}
