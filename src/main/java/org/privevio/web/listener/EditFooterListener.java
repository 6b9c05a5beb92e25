/*
 * Declares a contract of editing commands for an implementer to carry out; every method returns
 * void, and the interface itself imposes no order of calls.
 */
package org.privevio.web.listener;

public interface EditFooterListener {

    void setOrderedList();

    void setUnorderedList();

    void setBackgroundColor(String backgroundColor);

    void setBold();

    void setItalic();

    void setUnderline();

    void setStrikeThrough();

    void setFontSize(int size);

    void setJustifyLeft();

    void setJustifyCenter();

    void setJustifyRight();

    void setIndent();

    void setOutdent();

    void setTextColor(String color);

    void setTodo(String time);

    void setImage(String path, String imgId, String key);

    void insetImage(String path, String imgId);

    void removeEdit();

    /**
     * Returns nothing despite its name, so an implementer must hand the markup back through its
     * own channel rather than to the caller.
     */
    void getHtml();

    void redo();

    void undo();

    void setBottomScale(float height, int keyboard);

    void setHTML(String html, int init);

    void selectPhoto(int requestCode, int type, String imgId);

    void setKeyBoard(int status);

}
