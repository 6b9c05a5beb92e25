/*
 * Scans html for img tags with a quoted src and collects the addresses.
 */
package org.privevio.lib.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从html中取出图片地址
 */
public class HtmlUtils {

    /**
     * The capture stops at the first quote of either kind, so an unquoted src is not matched; tag
     * and attribute names match in any case.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img\\b[^>]*?\\bsrc\\s*=\\s*['\"]([^'\"]*)['\"]", Pattern.CASE_INSENSITIVE);

    // 按出现顺序返回<img>的src
    public static List<String> getImgStr(String html) {
        List<String> list = new ArrayList<>();
        if (html != null) {
            Matcher matcher = IMG_SRC.matcher(html);
            while (matcher.find()) {
                list.add(matcher.group(1));
            }
        }
        return list;
    }
}
