package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/history/recovery.
 */
public class RecoveryBean {

    private int stateCode;

    public int getStateCode() {
        return stateCode;
    }
}
