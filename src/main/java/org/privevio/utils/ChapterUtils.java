/*
 * Two shared int constants, NUM and NOTETIMEDIFF, both set to 30.
 */
package org.privevio.utils;

public class ChapterUtils {
    public static final int NUM=30;
    public static final int NOTETIMEDIFF=30;
}
