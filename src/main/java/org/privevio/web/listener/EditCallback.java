package org.privevio.web.listener;

public interface EditCallback {

    void executeCallback(String styles);

    void executeEditImg(String styles);

    void executeDelImg(String styles);

    void executeHtml(String styles);

    void inputHtml(String styles);

}
