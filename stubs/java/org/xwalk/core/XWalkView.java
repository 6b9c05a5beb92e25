// Stand-in for Crosswalk's org.xwalk.core.XWalkView (library not served): a FrameLayout holding an
// android.webkit.WebView that does the work. Its WebViewClient and WebChromeClient hand page events on
// to the XWalkUIClient and XWalkResourceClient. Objects given to addJavascriptInterface mark their
// methods with org.xwalk.core.JavascriptInterface, which WebView does not expose, so each is registered
// through a relay (annotated for WebView) and the page gets a script object of the same name whose
// methods call the relay.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class XWalkView extends FrameLayout {

    private static final String RELAY_PREFIX = "xwalkRelay_";

    private final WebView webView;
    private final Map<String, Object> bridges = new LinkedHashMap<>();
    private XWalkUIClient uiClient;
    private XWalkResourceClient resourceClient;
    private boolean loadFailed;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadFailed = false;
                // Each page start and finish runs the script that defines the named objects again.
                // A page script that runs before that finds no such object, whereas in Crosswalk
                // an added object is there as the page's scripts start.
                injectBridges();
                if (uiClient != null) {
                    uiClient.onPageLoadStarted(XWalkView.this, url);
                }
                if (resourceClient != null) {
                    resourceClient.onLoadStarted(XWalkView.this, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                injectBridges();
                if (resourceClient != null) {
                    resourceClient.onLoadFinished(XWalkView.this, url);
                }
                if (uiClient != null) {
                    uiClient.onPageLoadStopped(XWalkView.this, url,
                            loadFailed ? XWalkUIClient.LoadStatus.FAILED : XWalkUIClient.LoadStatus.FINISHED);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    loadFailed = true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return resourceClient != null && resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (resourceClient != null) {
                    resourceClient.onProgressChanged(XWalkView.this, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (uiClient != null) {
                    uiClient.onReceivedTitle(XWalkView.this, title);
                }
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Loads the url, or the given content with the url as its base when content is not null. */
    public void load(String url, String content) {
        // Preferences are read only here, once per load, so a setValue takes effect at the next
        // load. Crosswalk applies a changed preference to its views at once.
        WebView.setWebContentsDebuggingEnabled(XWalkPreferences.getBooleanValue(XWalkPreferences.REMOTE_DEBUGGING));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(XWalkPreferences.getBooleanValue(XWalkPreferences.ENABLE_JAVASCRIPT));
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        boolean universal = XWalkPreferences.getBooleanValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE);
        settings.setAllowFileAccessFromFileURLs(universal);
        settings.setAllowUniversalAccessFromFileURLs(universal);
        if (content == null) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    public void addJavascriptInterface(Object object, String name) {
        bridges.put(name, object);
        webView.addJavascriptInterface(new Relay(object), RELAY_PREFIX + name);
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public void onHide() {
        webView.onPause();
    }

    public void onShow() {
        webView.onResume();
    }

    public void onDestroy() {
        removeView(webView);
        webView.destroy();
    }

    /** Nothing of an intent concerns the WebView. */
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    /** The WebView starts no activities of its own, so no result is for it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Defines, for each registered object, a page object whose methods call its relay. */
    private void injectBridges() {
        if (bridges.isEmpty()) {
            return;
        }
        StringBuilder script = new StringBuilder("(function(){");
        for (Map.Entry<String, Object> entry : bridges.entrySet()) {
            String relay = RELAY_PREFIX + entry.getKey();
            script.append("window['").append(entry.getKey()).append("']={");
            for (Method method : entry.getValue().getClass().getMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    script.append("'").append(method.getName()).append("':function(){return window['")
                            .append(relay).append("'].invoke('").append(method.getName())
                            .append("',JSON.stringify(Array.prototype.slice.call(arguments)));},");
                }
            }
            script.append("};");
        }
        webView.evaluateJavascript(script.append("})();").toString(), null);
    }

    /** Calls the JavascriptInterface methods of its object by name with arguments given as JSON. */
    static final class Relay {

        private final Object target;

        Relay(Object target) {
            this.target = target;
        }

        @android.webkit.JavascriptInterface
        public String invoke(String name, String argumentsJson) throws Exception {
            JSONArray arguments = new JSONArray(argumentsJson == null ? "[]" : argumentsJson);
            for (Method method : target.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals(name) && types.length == arguments.length()
                        && method.isAnnotationPresent(JavascriptInterface.class)) {
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        values[i] = convert(arguments, i, types[i]);
                    }
                    Object result = method.invoke(target, values);
                    // Every result except null comes back as its String.valueOf text, so a number
                    // or boolean reaches the page as a string. Crosswalk hands numbers and
                    // booleans back as such.
                    return result == null ? null : String.valueOf(result);
                }
            }
            throw new NoSuchMethodException(name);
        }

        private static Object convert(JSONArray arguments, int i, Class<?> type) throws JSONException {
            if (arguments.isNull(i)) {
                return null;
            } else if (type == int.class || type == Integer.class) {
                return arguments.getInt(i);
            } else if (type == long.class || type == Long.class) {
                return arguments.getLong(i);
            } else if (type == boolean.class || type == Boolean.class) {
                return arguments.getBoolean(i);
            } else if (type == double.class || type == Double.class) {
                return arguments.getDouble(i);
            }
            // A parameter of any type other than int, long, boolean, double and their boxes gets
            // the argument as text from getString. Crosswalk converts the argument to the declared
            // type.
            return arguments.getString(i);
        }
    }
}
