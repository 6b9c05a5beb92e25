// Stand-in for AgentWeb's com.just.agentweb.AgentWeb (library not served): builds an
// android.webkit.WebView inside the given parent, with an optional progress bar, the caller's
// clients, an error view shown when the main page fails, and a question before a link opens another app.
package com.just.agentweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class AgentWeb {

    public enum SecurityType { STRICT_CHECK }

    public interface WebCreator {
        WebView getWebView();
    }

    public interface JsInterfaceHolder {
        JsInterfaceHolder addJavaObject(String name, Object object);
    }

    public interface JsAccessEntrace {
        void quickCallJs(String script);
    }

    private final WebView webView;

    private AgentWeb(WebView webView) {
        this.webView = webView;
    }

    public static AgentBuilder with(Activity activity) {
        return new AgentBuilder(activity);
    }

    /**
     * Returns itself because createAgentWeb has already built and attached the WebView; in
     * AgentWeb, createAgentWeb returns a PreAgentWeb whose ready() does the set-up before go.
     */
    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        webView.loadUrl(url);
        return this;
    }

    public WebCreator getWebCreator() {
        return () -> webView;
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return new JsInterfaceHolder() {
            @Override
            public JsInterfaceHolder addJavaObject(String name, Object object) {
                webView.addJavascriptInterface(object, name);
                return this;
            }
        };
    }

    /** Runs the given script in the page. */
    public JsAccessEntrace getJsAccessEntrace() {
        return script -> webView.evaluateJavascript(script, null);
    }

    public static class AgentBuilder {

        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private boolean indicator;
        private int indicatorColor;
        private WebChromeClient chromeClient = new WebChromeClient();
        private WebViewClient viewClient = new WebViewClient();
        private int errorLayout;
        private int errorClickViewId = -1;
        private boolean askOtherApps;
        private boolean interceptUnknownUrl;

        AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public AgentBuilder closeIndicator() {
            indicator = false;
            return this;
        }

        public AgentBuilder useDefaultIndicator(int color) {
            indicator = true;
            indicatorColor = color;
            return this;
        }

        public AgentBuilder setWebChromeClient(WebChromeClient client) {
            chromeClient = client;
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient client) {
            viewClient = client;
            return this;
        }

        /** Layout shown over the page when the main page fails; a tap on clickViewId (-1: anywhere) reloads. */
        public AgentBuilder setMainFrameErrorView(int layoutRes, int clickViewId) {
            errorLayout = layoutRes;
            errorClickViewId = clickViewId;
            return this;
        }

        /** JavaScript objects are exposed only through methods annotated for WebView, which is WebView's own rule. */
        public AgentBuilder setSecurityType(SecurityType type) {
            return this;
        }

        public AgentBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            askOtherApps = ways == DefaultWebClient.OpenOtherPageWays.ASK;
            return this;
        }

        /** Links of a scheme no app handles are not loaded. */
        public AgentBuilder interceptUnkownUrl() {
            interceptUnknownUrl = true;
            return this;
        }

        public AgentWeb createAgentWeb() {
            FrameLayout frame = new FrameLayout(activity);
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
            ProgressBar progressBar = null;
            if (indicator) {
                progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setProgressTintList(ColorStateList.valueOf(indicatorColor));
                progressBar.setVisibility(View.GONE);
                frame.addView(progressBar, new FrameLayout.LayoutParams(-1, 6));
            }
            View errorView = null;
            if (errorLayout != 0) {
                errorView = LayoutInflater.from(activity).inflate(errorLayout, frame, false);
                errorView.setVisibility(View.GONE);
                View clickView = errorClickViewId == -1 ? errorView : errorView.findViewById(errorClickViewId);
                if (clickView != null) {
                    clickView.setOnClickListener(v -> webView.reload());
                }
                frame.addView(errorView);
            }
            webView.setWebViewClient(new Client(progressBar, errorView));
            final ProgressBar bar = progressBar;
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (bar != null) {
                        bar.setProgress(newProgress);
                    }
                    chromeClient.onProgressChanged(view, newProgress);
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    chromeClient.onReceivedTitle(view, title);
                }
            });
            parent.addView(frame, layoutParams);
            return new AgentWeb(webView);
        }

        /** Hands page events on to the caller's client, and shows the indicator and the error view. */
        private class Client extends WebViewClient {

            private final ProgressBar progressBar;
            private final View errorView;
            private boolean failed;

            Client(ProgressBar progressBar, View errorView) {
                this.progressBar = progressBar;
                this.errorView = errorView;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                failed = false;
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                viewClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (errorView != null) {
                    errorView.setVisibility(failed ? View.VISIBLE : View.GONE);
                }
                viewClient.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    failed = true;
                }
                viewClient.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (viewClient.shouldOverrideUrlLoading(view, url)) {
                    return true;
                }
                String scheme = Uri.parse(url).getScheme();
                if (scheme == null || scheme.matches("(?i)https?|file|about|data|javascript")) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    return interceptUnknownUrl;
                }
                if (askOtherApps) {
                    new AlertDialog.Builder(activity)
                            .setMessage("是否打开其他应用？")
                            .setPositiveButton("打开", (dialog, which) -> open(intent))
                            .setNegativeButton("取消", null)
                            .show();
                } else {
                    open(intent);
                }
                return true;
            }

            private void open(Intent intent) {
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // nothing handles it after all
                }
            }
        }
    }
}
