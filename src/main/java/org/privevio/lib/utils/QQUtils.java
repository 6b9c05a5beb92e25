package org.privevio.lib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 说明：QQ 客户端检测
 */
public class QQUtils {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    public static boolean isQQClientAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
