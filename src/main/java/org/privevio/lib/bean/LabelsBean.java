/*
 * getData() is null if the reply or the stored JSON lacks data; msg has no getter.
 */
package org.privevio.lib.bean;

import java.util.List;

/**
 * 标签字典（v1/labels），也以JSON保存在SharedUtils.setLabels中
 */
public class LabelsBean {
    private int stateCode;
    private String msg;
    private List<LabelBean> data;

    public int getStateCode() { return stateCode; }
    public List<LabelBean> getData() { return data; }
}
