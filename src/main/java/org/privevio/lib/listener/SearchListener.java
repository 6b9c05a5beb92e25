/*
 * Declares callbacks that take the key text, plus a no-argument back callback.
 */
package org.privevio.lib.listener;

public interface SearchListener {

    void onInput(String key);

    void onSearch(String key);

    void onBack();
}
