/*
 * Declares a single no-argument callback method named Up.
 */
package org.privevio.lib.listener;

public interface UpListener {

    void Up();
}
