/*
 * The single entry point for the editor page's JavaScript calls. executeCallback is exposed to the
 * page and routes each call, by its method name, to the one EditCallback registered through
 * setEditCallback. All callers share one instance from create(), so whichever caller set the
 * callback last receives the events from every view.
 */
package org.privevio.web.listener;

import android.util.Log;

import org.xwalk.core.JavascriptInterface;

public class JsCallbackReceiver {

    private static final String IMGEDIT = "img-edit",
            IMGDEL = "img-del", SAVEHTML = "saveHtml", INPUTHTML = "inputHtml";

    /**
     * KEYBOARD has no case in executeCallback, so calls with that name are only logged.
     */
    public static final String STYLES = "styles", KEYBOARD = "keyboard";

    private EditCallback editCallback;
    /**
     * Holds the last image id extracted and is overwritten on every image edit or delete call.
     */
    private String id;
    private static JsCallbackReceiver jsCallbackReceiver;

    public void setEditCallback(EditCallback editCallback) {
        this.editCallback = editCallback;
    }

    /**
     * Creates the shared instance lazily on the first call; later calls return it along with any
     * callback already set.
     */
    public static JsCallbackReceiver create() {
        if (jsCallbackReceiver == null) {
            jsCallbackReceiver = new JsCallbackReceiver();
        }
        return jsCallbackReceiver;
    }

    @JavascriptInterface
    public void executeCallback(String method, String data) {
        Log.e("JsCallbackReceiver", method);
        // A null method throws NullPointerException in this switch; unknown names fall to default
        // and are ignored.
        switch (method) {
            case STYLES:
                //监听样式变化
                if (editCallback != null) {
                    editCallback.executeCallback(data);
                }
                break;
            case IMGEDIT:
                //监听编辑图片
                id = data.substring(9);
                if (editCallback != null) {
                    editCallback.executeEditImg(id);
                }
                break;
            case IMGDEL:
                //监听删除图片
                id = data.substring(8);
                if (editCallback != null) {
                    editCallback.executeDelImg(id);
                }
                break;
            case SAVEHTML:
                //监听获取内容
                if (editCallback != null) {
                    editCallback.executeHtml(data);
                }
                break;
            case INPUTHTML:
                //监听输入内容
                if (editCallback != null) {
                    editCallback.inputHtml(data);
                }
                break;
            default:
                break;
        }
    }

}
