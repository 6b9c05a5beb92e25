/*
 * A mutable pair of a colour resource id and a display name; res is a resource id, so it has to be
 * resolved before it goes anywhere that expects a colour value, such as Eyes.setStatusBarColor.
 */
package org.privevio.lib.bean;

/**
 * A theme colour choice (colour resource id and name).
 */
public class ThemeBean {

    private int res;
    private String name;

    public int getRes() {
        return res;
    }

    public void setRes(int res) {
        this.res = res;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
