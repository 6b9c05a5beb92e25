/*
 * Only stateCode is mapped; Gson drops other keys.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/qiniu/key/add (not a CommonBean: SyncService tests CommonBean first).
 */
public class QiniuCommonBean {

    private int stateCode;

    public int getStateCode() {
        return stateCode;
    }
}
