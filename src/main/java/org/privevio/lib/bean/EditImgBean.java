/*
 * A public field with no accessors; Gson writes it under the key record.
 */
package org.privevio.lib.bean;

/**
 * One edit-image record sent to v1/user/edit/images.
 */
public class EditImgBean {

    public String record;
}
