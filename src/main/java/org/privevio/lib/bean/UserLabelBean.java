/*
 * One user label; labelId and name come from JSON, while selected keeps its false default unless
 * the JSON carries it, and the UI flips it.
 */
package org.privevio.lib.bean;

/**
 * 用户的标签（v1/user/label/lists）；selected只在本地使用
 */
public class UserLabelBean {
    private int labelId;
    private String name;
    private boolean selected;

    public int getLabelId() { return labelId; }
    public String getName() { return name; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
