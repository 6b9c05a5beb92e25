/*
 * Gson target for the folder-rename reply, holding a state code, the server message and the folder
 * as a ContentsBean, all read-only.
 */
package org.privevio.lib.bean;

/**
 * Reply of v1/user/contents/save: the renamed folder.
 */
public class SaveContentsBean {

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
