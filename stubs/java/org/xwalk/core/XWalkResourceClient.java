// Stand-in for Crosswalk's org.xwalk.core.XWalkResourceClient (library not served): load callbacks,
// called by the XWalkView stand-in when its android.webkit.WebView reports them.
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }

    /** True keeps the view from loading the url itself. */
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
