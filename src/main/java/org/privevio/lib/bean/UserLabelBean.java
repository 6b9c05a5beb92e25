package org.privevio.lib.bean;

/**
 * A label the user keeps (labelId = LabelBean id); selected is local only.
 */
public class UserLabelBean {

    private int labelId;
    private String name;
    private boolean selected;

    public int getLabelId() {
        return labelId;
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
