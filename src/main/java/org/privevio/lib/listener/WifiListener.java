/*
 * Declares a single no-argument callback method named Refresh.
 */
package org.privevio.lib.listener;

public interface WifiListener {

    void Refresh();
}
