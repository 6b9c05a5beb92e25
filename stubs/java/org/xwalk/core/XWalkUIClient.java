// Stand-in for Crosswalk's org.xwalk.core.XWalkUIClient (library not served): page callbacks, called by
// the XWalkView stand-in when its android.webkit.WebView reports them.
package org.xwalk.core;

public class XWalkUIClient {

    /**
     * Crosswalk also has CANCELLED, never reported here.
     */
    public enum LoadStatus { FINISHED, FAILED }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }

    public void onReceivedTitle(XWalkView view, String title) {
    }
}
