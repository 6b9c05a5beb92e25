/*
 * Implements RichEditorListener by turning each call into one statement on the page's RICHEditor
 * object and handing it to exec, which holds it until the editor page has loaded. Arguments are
 * spliced into the script text: strings inside single quotes, numbers bare. No method returns a
 * value. getHtml asks for 'saveHtml', the method name that JsCallbackReceiver routes to
 * EditCallback.executeHtml.
 */
package org.privevio.web;

import android.content.Context;
import android.util.AttributeSet;

import org.privevio.web.listener.RichEditorListener;

public class EditorWebView extends EditorWebViewAbstract implements RichEditorListener {

    public EditorWebView(Context context) {
        super(context);
    }

    public EditorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setFontSize(int size) {
        // Only sizes 1 through 7 reach the page; 0 or 8, for example, is dropped silently and no
        // script runs.
        if (size < 1 || size > 7) {
            return;
        }
        exec("RICHEditor.setFontSize(" + size + ")");
    }

    @Override
    public void setPlaceholder(String hint) {
        exec("RICHEditor.setPlaceholder('" + hint + "')");
    }

    @Override
    public void setBaseFontSize(int size) {
        // Unlike setFontSize, the size is sent as a quoted CSS pixel string, so 16 becomes '16px'.
        exec("RICHEditor.setBaseFontSize('" + size + "px')");
    }

    @Override
    public void setTextColor(String color) {
        exec("RICHEditor.setTextColor('" + color + "')");
    }

    @Override
    public void setUnorderedList() {
        exec("RICHEditor.setUnorderedList();");
    }

    @Override
    public void setOrderedList() {
        exec("RICHEditor.setOrderedList();");
    }

    @Override
    public void insetImage(String path, String imgId, String alt) {
        exec("RICHEditor.insetImage('" + path + "','" + imgId + "','" + alt + "');");
    }

    @Override
    public void undo() {
        exec("RICHEditor.undo();");
    }

    @Override
    public void redo() {
        exec("RICHEditor.redo();");
    }

    @Override
    public void setBold() {
        exec("RICHEditor.setBold();");
    }

    @Override
    public void setItalic() {
        exec("RICHEditor.setItalic();");
    }

    @Override
    public void setUnderline() {
        exec("RICHEditor.setUnderline();");
    }

    @Override
    public void setStrikeThrough() {
        exec("RICHEditor.setStrikeThrough();");
    }

    @Override
    public void setJustifyLeft() {
        exec("RICHEditor.setJustifyLeft();");
    }

    @Override
    public void setJustifyCenter() {
        exec("RICHEditor.setJustifyCenter();");
    }

    @Override
    public void setJustifyRight() {
        exec("RICHEditor.setJustifyRight();");
    }

    @Override
    public void setIndent() {
        exec("RICHEditor.setIndent();");
    }

    @Override
    public void setOutdent() {
        exec("RICHEditor.setOutdent();");
    }

    @Override
    public void setTodo(String time) {
        exec("RICHEditor.setTodo('" + time + "');");
    }

    @Override
    public void setBackgroundColor(String color) {
        exec("RICHEditor.setBackgroundColor('" + color + "');");
    }

    @Override
    public void removeEdit() {
        exec("RICHEditor.removeEdit();");
    }

    @Override
    public void getHtml() {
        // The removeEdit script is passed to exec before the getHtml script.
        removeEdit();
        exec("RICHEditor.getHtml('saveHtml');");
    }

    @Override
    public void setImage(String path, String imgId, String key) {
        exec("RICHEditor.setImage('" + path + "','" + imgId + "','" + key + "');");
    }

    @Override
    public void setHTML(String html, int init) {
        // init follows the quoted HTML as a bare number; setHTML("<p>a</p>", 1) runs
        // RICHEditor.setHTML('<p>a</p>',1);.
        exec("RICHEditor.setHTML('" + html + "'," + init + ");");
    }

    @Override
    public void setBottomScale(float height, int keyboardHeight) {
        // Java string concatenation formats the float, so 1.5f appears as 1.5 in the script.
        exec("RICHEditor.setBottomScale(" + height + "," + keyboardHeight + ");");
    }

}
