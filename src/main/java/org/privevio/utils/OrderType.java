/*
 * Field names used for sorting, by creation time or update time.
 */
package org.privevio.utils;

public class OrderType {

    /**********排序字段**********/
    public static String CREATETIME="createTime";
    public static String UPDATETIME="updateTime";
}
