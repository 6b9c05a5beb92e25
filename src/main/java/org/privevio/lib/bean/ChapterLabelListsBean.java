/*
 * Label ids arrive as integers, the same type as LabelBean.getId(), so they compare directly
 * against the v1/labels dictionary.
 */
package org.privevio.lib.bean;

import java.util.List;

/**
 * Reply of v1/chapter/label/lists: the chapter's label ids (not a CommonBean: ChapterTagActivity tests CommonBean first).
 */
public class ChapterLabelListsBean {

    private int stateCode;
    private List<Integer> data;

    public int getStateCode() {
        return stateCode;
    }

    public List<Integer> getData() {
        return data;
    }
}
