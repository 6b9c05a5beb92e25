/*
 * Checks whether a fixed client package is installed by delegating to InstallUtils.
 */
package org.privevio.lib.utils;

import android.content.Context;

/**
 * 说明：QQ 客户端检测
 */
public class QQUtils {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    public static boolean isQQClientAvailable(Context context) {
        return InstallUtils.isInstall(context, QQ_PACKAGE);
    }
}
