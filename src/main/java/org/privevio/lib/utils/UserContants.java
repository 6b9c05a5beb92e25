/*
 * Static fields holding the process's user state; nothing here persists, so every value is gone
 * when the process dies and must be set again from stored or server data.
 */
package org.privevio.lib.utils;

import java.util.ArrayList;
import java.util.List;

import org.privevio.lib.bean.LabelBean;
import org.privevio.lib.bean.QiniuTokenBean;
import org.privevio.lib.bean.UserBean;
import org.privevio.lib.bean.UserLabelBean;

/**
 * 进程内的用户状态
 */
public class UserContants {
    // 请求来源后缀（应用名 + TAG）
    public static final String TAG = "Android";

    /**
     * Stays null until code assigns it.
     */
    public static UserBean userBean;

    public static QiniuTokenBean qiniuTokenBean;

    // 标签字典
    public static List<LabelBean> listLabels;

    // 用户的标签，使用前会被clear()，所以不能为null
    public static List<UserLabelBean> listUserLabels = new ArrayList<>();

    // 安装的版本号（versionCode）
    public static int verCode;

    // 服务器配置：1 提示迁移到新应用
    public static int upgrade;

    // 微信授权回调结果
    public static String wxCode;
    /**
     * The error code starts at 0 until a callback sets it.
     */
    public static int wxErrCode;
}
