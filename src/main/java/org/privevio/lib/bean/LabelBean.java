/*
 * id and name come from Gson. selected starts false after parsing and only setSelected changes it.
 */
package org.privevio.lib.bean;

/**
 * 标签字典中的一项（v1/labels）；selected只在本地使用
 */
public class LabelBean {
    private int id;
    private String name;
    private boolean selected;

    public int getId() { return id; }
    public String getName() { return name; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
