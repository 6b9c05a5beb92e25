/*
 * Two static native methods; their behavior lives in native code.
 */
package org.privevio.lib.utils;

public class NativeUtils {

    //jni默认密匙
    public static native String getAsKey();

    public static native String toDecrypt(String accessKey, String secretKey);

}
