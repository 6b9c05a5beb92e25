/*
 * Read-only reply holder filled by Gson by field name; data carries the folder's id and name.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/user/contents/add: the new folder.
 */
public class AddContentsBean {

    private int stateCode;
    private String msg;
    private ContentsBean data;

    public int getStateCode() {
        return stateCode;
    }

    public String getMsg() {
        return msg;
    }

    public ContentsBean getData() {
        return data;
    }
}
