/*
 * Converts between seconds and date strings in the default time zone.
 */
package org.privevio.lib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间戳（秒）与日期字符串的转换，格式与服务器的updateTime相同
 */
public class TimeUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static String timestampToDate(long seconds) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; seconds
        // are multiplied by 1000, so 86400 gives "1970-01-02 00:00:00" in UTC.
        return new SimpleDateFormat(DATE_TIME).format(new Date(seconds * 1000L));
    }

    public static long dateToTimestamp(String date) {
        try {
            // A parse failure or a null date gives 0, the same result as the epoch itself.
            return new SimpleDateFormat(DATE_TIME).parse(date).getTime() / 1000L;
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    public static String timeToDate(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000L));
    }
}
