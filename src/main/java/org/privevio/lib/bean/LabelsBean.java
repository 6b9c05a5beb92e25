package org.privevio.lib.bean;

import java.util.List;

/**
 * Reply of v1/labels: the labels dictionary.
 */
public class LabelsBean {

    private int stateCode;
    private List<LabelBean> data;

    public int getStateCode() {
        return stateCode;
    }

    public List<LabelBean> getData() {
        return data;
    }
}
