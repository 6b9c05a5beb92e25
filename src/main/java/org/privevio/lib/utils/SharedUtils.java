/*
 * Typed getters and setters over a single private SharedPreferences file, with each key fixed
 * inside its method pair. Writes use apply, so later reads see the new value at once while the
 * disk write finishes in the background. The two JSON entries are stored as raw strings and parsed
 * with Gson on every read.
 */
package org.privevio.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;

import org.privevio.lib.R;
import org.privevio.lib.bean.LabelsBean;
import org.privevio.lib.bean.QiniuTokenBean;

/**
 * 本地配置（SharedPreferences）
 */
public class SharedUtils {

    private static final String NAME = "privevio";

    // 首次运行时Retrofit需要的地址，之后为app/baseUrl返回的地址
    public static final String DEFAULT_BASE_URL = "http://api.notes.example/";

    /**
     * Going through the application context means no activity is held, and since every call passes
     * through here, all keys share one file.
     */
    private static SharedPreferences get(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, String def) {
        return get(context).getString(key, def);
    }

    /**
     * apply returns before the value reaches disk; the in-memory copy is updated immediately.
     */
    private static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static String getBaseUrl(Context context) {
        return getString(context, "baseUrl", DEFAULT_BASE_URL);
    }

    public static void setBaseUrl(Context context, String baseUrl) {
        putString(context, "baseUrl", baseUrl);
    }

    public static String getAsKey(Context context) {
        return getString(context, "asKey", "");
    }

    public static void setAsKey(Context context, String asKey) {
        putString(context, "asKey", asKey);
    }

    /**
     * The key keeps the spelling "defalutImg", and renaming it would orphan values already saved.
     */
    public static String getDefalutImg(Context context) {
        return getString(context, "defalutImg", "");
    }

    public static void setDefalutImg(Context context, String url) {
        putString(context, "defalutImg", url);
    }

    public static String getShareUrl(Context context) {
        return getString(context, "shareUrl", "");
    }

    public static void setShareUrl(Context context, String url) {
        putString(context, "shareUrl", url);
    }

    public static int getShareNum(Context context) {
        // Reads 0 until setShareNum stores a count.
        return get(context).getInt("shareNum", 0);
    }

    public static void setShareNum(Context context, int num) {
        putInt(context, "shareNum", num);
    }

    /**
     * 服务器配置的版本号；未配置时为安装的版本号
     */
    public static int getVersion(Context context) {
        // If the package lookup fails, this 0 becomes the fallback.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The installed versionCode is only the default; once setVersion has stored a value, that
        // value wins, even after the app is updated.
        return get(context).getInt("version", versionCode);
    }

    public static void setVersion(Context context, int version) {
        putInt(context, "version", version);
    }

    public static boolean getNotice(Context context) {
        // Reads false until setNotice stores true.
        return get(context).getBoolean("notice", false);
    }

    public static void setNotice(Context context, boolean notice) {
        get(context).edit().putBoolean("notice", notice).apply();
    }

    // 登录用户的JSON，未登录为null
    public static String getUserInfo(Context context) {
        // A null default, not an empty string, is what marks that no user is signed in.
        return getString(context, "userInfo", null);
    }

    public static void setUserInfo(Context context, String userInfo) {
        putString(context, "userInfo", userInfo);
    }

    public static QiniuTokenBean getQiniuAsKey(Context context) {
        // Gson returns null for a null string, so both JSON getters return null until their setter
        // has stored something.
        return new Gson().fromJson(getString(context, "qiniuAsKey", null), QiniuTokenBean.class);
    }

    public static void setQiniuAsKey(Context context, String json) {
        putString(context, "qiniuAsKey", json);
    }

    public static LabelsBean getLabels(Context context) {
        return new Gson().fromJson(getString(context, "labels", null), LabelsBean.class);
    }

    public static void setLabels(Context context, String json) {
        putString(context, "labels", json);
    }

    // 主题色的颜色资源id
    public static int getThemeColor(Context context) {
        // Holds a colour resource id, so resolve it, for example with ContextCompat.getColor,
        // before passing it to Eyes.setStatusBarColor.
        return get(context).getInt("themeColor", R.color.colorPrimary);
    }

    public static void setThemeColor(Context context, int res) {
        putInt(context, "themeColor", res);
    }

    public static int getSoftHeight(Context context) {
        // Reads 0 while no height has been stored.
        return get(context).getInt("softHeight", 0);
    }

    public static void setSoftHeight(Context context, int height) {
        putInt(context, "softHeight", height);
    }
}
