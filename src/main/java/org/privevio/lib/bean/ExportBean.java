/*
 * No accessors; only stateCode is mapped, and Gson drops other keys.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/export (stateCode: read through Gson by the base classes' token-expiry check).
 */
public class ExportBean {

    private int stateCode;
}
