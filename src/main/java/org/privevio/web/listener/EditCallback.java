/*
 * Receives the editor page's callbacks from JsCallbackReceiver, one method per kind of callback.
 */
package org.privevio.web.listener;

public interface EditCallback {

    void executeCallback(String styles);

    void executeEditImg(String imgId);

    void executeDelImg(String imgId);

    void executeHtml(String html);

    void inputHtml(String html);

}
