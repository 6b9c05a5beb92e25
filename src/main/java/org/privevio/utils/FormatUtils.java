/*
 * Formatting helpers for file rows: one date pattern to the minute and a byte count scaled to B,
 * KB or MB.
 */
package org.privevio.utils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * 说明：本地文件列表的日期与大小格式
 */
public class FormatUtils {

    /**
     * One shared instance; SimpleDateFormat is not thread-safe, so calls must not overlap across
     * threads.
     */
    public static SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * The file's size in B, KB or MB, e.g. "512B", "1.50KB", "2.00MB".
     */
    public static String getFileSizes(File file) {
        long size = file.length();
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // For example, 1536 bytes gives 1536 / 1024.0 = 1.5, shown as 1.50KB; anything from
            // 1024 MB up still prints in MB.
            return df.format(size / 1024.0) + "KB";
        } else {
            return df.format(size / (1024.0 * 1024.0)) + "MB";
        }
    }
}
