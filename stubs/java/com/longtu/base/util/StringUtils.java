// Stand-in for com.longtu.base.util.StringUtils (library not served): the member the app calls.
package com.longtu.base.util;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or a text of length 0. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
