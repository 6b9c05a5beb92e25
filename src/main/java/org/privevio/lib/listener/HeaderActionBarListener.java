/*
 * Declares three no-argument callbacks that an implementer supplies.
 */
package org.privevio.lib.listener;

public interface HeaderActionBarListener {

    void onBack();

    void onRightIco();

    void onRightText();
}
