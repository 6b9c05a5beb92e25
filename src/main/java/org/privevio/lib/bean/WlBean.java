/*
 * A single mutable html string that Gson maps by its field name.
 */
package org.privevio.lib.bean;

/**
 * 笔记文件（.wl）的内容
 */
public class WlBean {
    private String html;

    public String getHtml() { return html; }
    public void setHtml(String html) { this.html = html; }
}
