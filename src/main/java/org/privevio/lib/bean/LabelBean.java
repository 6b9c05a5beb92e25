package org.privevio.lib.bean;

/**
 * A label of the labels dictionary (v1/labels); selected is local only.
 */
public class LabelBean {

    private int id;
    private String name;
    private boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
