/*
 * id is a long, the same type as contentsId in the local Note table.
 */
package org.privevio.lib.bean;

/**
 * A folder of the user (contents): 1 default, 2 recycle bin.
 */
public class ContentsBean {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
