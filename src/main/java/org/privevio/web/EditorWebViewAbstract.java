/*
 * A Crosswalk XWalkView that loads the bundled editor page when constructed and runs scripts only
 * once that page has finished loading. The UI client sets isReady when a load stops on SETUP_HTML.
 * Until then, exec reposts itself every 100 ms, so callers can send commands right after
 * construction.
 */
package org.privevio.web;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.AttributeSet;
import android.view.View;

import org.privevio.web.listener.JsCallbackReceiver;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class EditorWebViewAbstract extends XWalkView {

  protected class EditorWebViewClient extends XWalkUIClient {

    public EditorWebViewClient(XWalkView view) {
      super(view);
    }

    @Override
    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
      super.onPageLoadStopped(view, url, status);

      // Recomputed on every load stop, so a load of any other URL clears isReady and scripts wait
      // again.
      isReady = (url.equalsIgnoreCase(SETUP_HTML));
    }
  }

  private static final String JS_CALLBACK = "EQ", SETUP_HTML = "file:///android_asset/editor.html";

  private boolean isReady = false;

  public EditorWebViewAbstract(Context context) {
    this(context, null);
  }

  public EditorWebViewAbstract(Context context, AttributeSet attrs) {
    super(context, attrs);

    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);
    setDrawingCacheEnabled(false);
    setOverScrollMode(View.OVER_SCROLL_NEVER);
    setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

    // Remote debugging is on only when the app is built debuggable.
    XWalkPreferences.setValue("remote-debugging", (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    XWalkPreferences.setValue("allow-universal-access-from-file", false);
    XWalkPreferences.setValue("enable-javascript", true);

    // The page calls back through the shared JsCallbackReceiver singleton, so every editor view
    // reports to the same receiver and EditCallback.
    addJavascriptInterface(JsCallbackReceiver.create(), JS_CALLBACK);
    setUIClient(new EditorWebViewClient(this));

    load(SETUP_HTML, null);

    pauseTimers();
    onHide();
  }

  /**
   * Retries have no cap; a script keeps reposting every 100 ms until isReady is true.
   */
  protected void exec(final String trigger) {
    if (isReady) {
      execJavaScript(trigger);
    } else {
      final EditorWebViewAbstract self = this;

      // Retry until the editor page has finished loading
      postDelayed(new Runnable() {
        @Override public void run() {
          self.exec(trigger);
        }
      }, 100);
    }
  }

  private void execJavaScript(String script) {
    // The result callback is null, so any value the script returns is discarded.
    evaluateJavascript("javascript:" + script, null);
  }
}
