/*
 * Null-safe format checks, each requiring a regex to match the whole string.
 */
package org.privevio.lib.utils;

import java.util.regex.Pattern;

/**
 * 说明：手机号、邮箱格式校验
 */
public class ValidateUtils {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * An 11-digit mainland mobile number starting 13-19.
     */
    public static boolean isMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
