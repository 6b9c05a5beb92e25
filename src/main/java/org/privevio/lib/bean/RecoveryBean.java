/*
 * Gson target for a reply whose only read field is its state code.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/history/recovery (stateCode: read through Gson by the base classes' token-expiry check).
 */
public class RecoveryBean {

    private int stateCode;
}
