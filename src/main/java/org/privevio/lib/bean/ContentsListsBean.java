/*
 * getData() is null when the reply carries no data key.
 */
package org.privevio.lib.bean;

import java.util.List;

/**
 * Reply of v1/user/contents/lists (stateCode: read through Gson by the base classes' token-expiry check).
 */
public class ContentsListsBean {

    private int stateCode;
    private List<ContentsBean> data;

    public List<ContentsBean> getData() {
        return data;
    }
}
