/*
 * Text helpers for note html: stripping tags and entities, removing br tags, and escaping for a
 * JavaScript string literal.
 */
package org.privevio.lib.utils;

/**
 * 笔记html的文本处理
 */
public class HtmlStr {

    // html中的纯文本
    public static String HtmlToStr(String html) {
        if (html == null) {
            return "";
        }
        // Tags are removed before entities are decoded, and &amp; is decoded last, so "&amp;lt;"
        // ends as "&lt;" rather than "<".
        return html.replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&amp;", "&");
    }

    // 去掉换行标签，用于比较内容是否变化
    public static String HtmlToNoBr(String html) {
        if (html == null) {
            return "";
        }
        return html.replaceAll("(?i)<br\\s*/?>", "");
    }

    // 放进JS单引号字符串时转义\和换行（'由调用方换成&apos;）
    public static String toJsString(String html) {
        // Backslashes are escaped first; doing it later would double the backslashes just added
        // for \n and \r.
        return html.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }
}
