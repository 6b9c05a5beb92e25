// Stand-in for Crosswalk's org.xwalk.core.XWalkPreferences (library not served): process-wide web view
// settings, applied by the XWalkView stand-in to its android.webkit.WebView when it loads a page.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {

    public static final String REMOTE_DEBUGGING = "remote-debugging";
    public static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE = "allow-universal-access-from-file";
    public static final String ENABLE_JAVASCRIPT = "enable-javascript";

    private static final Map<String, Boolean> values = new HashMap<>();

    static {
        values.put(ENABLE_JAVASCRIPT, true);
    }

    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }

    public static synchronized boolean getBooleanValue(String key) {
        Boolean value = values.get(key);
        // An unknown key reads false here; Crosswalk throws for a key it does not support.
        return value != null && value;
    }
}
