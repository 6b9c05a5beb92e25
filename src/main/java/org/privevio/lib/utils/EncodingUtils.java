/*
 * Reproduces encodeURIComponent output by post-processing URLEncoder's result.
 */
package org.privevio.lib.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 说明：与 JavaScript 的 encodeURIComponent 相同的编码
 */
public class EncodingUtils {

    public static String encodeURIComponent(String s) {
        try {
            // URLEncoder encodes form data: a space becomes "+" and ! ' ( ) ~ are escaped,
            // which encodeURIComponent leaves as they are.
            return URLEncoder.encode(s, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("%21", "!")
                    .replaceAll("%27", "'")
                    .replaceAll("%28", "(")
                    .replaceAll("%29", ")")
                    .replaceAll("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available in Java, so this branch exists only for the checked
            // exception; it would return the input unencoded.
            return s;
        }
    }
}
