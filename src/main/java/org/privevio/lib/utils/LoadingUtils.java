/*
 * Three distinct int codes, 0 to 2, identifying loading modes.
 */
package org.privevio.lib.utils;

public class LoadingUtils {

    //加载没有加载过任何数据页面
    public static final int NOLOAD = 0;

    //加载提交页面
    public static final int SUBMITLOAD = 1;

    //加载页面
    public static final int PAGELOAD = 2;

}
