package org.privevio.lib.bean;

/**
 * Reply of v1/chapter/export.
 */
public class ExportBean {

    private int stateCode;

    public int getStateCode() {
        return stateCode;
    }
}
