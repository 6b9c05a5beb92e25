package org.privevio.lib.bean;

import java.util.List;

/**
 * Reply of v1/user/contents/lists.
 */
public class ContentsListsBean {

    private int stateCode;
    private List<ContentsBean> data;

    public int getStateCode() {
        return stateCode;
    }

    public List<ContentsBean> getData() {
        return data;
    }
}
