// Stand-in for com.longtu.base.util.ObjectUtils (library not served): the member the app calls.
package com.longtu.base.util;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean isEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
