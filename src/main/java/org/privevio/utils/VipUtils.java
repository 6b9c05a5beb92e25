/*
 * One-letter string codes for history, image export, share, dustbin and Word export.
 */
package org.privevio.utils;

public class VipUtils {

    public static final String HISTORY="H";
    public static final String EXPORTIMG="I";
    public static final String SHARE="S";
    public static final String DUSTBIN="D";
    public static final String EXPORTWORD="W";
}
