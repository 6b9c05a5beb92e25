/*
 * Defines two distinct int codes, HISTORY 0 and DUSTBIN 1.
 */
package org.privevio.lib.utils;

public class RecoveryUtils {

    public static final int HISTORY = 0;

    public static final int DUSTBIN = 1;
}
