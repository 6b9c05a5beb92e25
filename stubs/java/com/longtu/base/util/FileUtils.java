// Stand-in for com.longtu.base.util.FileUtils (library not served): the file helpers the app calls.
package com.longtu.base.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child.getPath());
                }
            }
        }
        return file.delete();
    }

    /** Size in bytes, 0 when the file is missing. */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        return file.isFile() ? file.length() : 0;
    }

    public static boolean copyFile(String from, String to) {
        if (!isFileExist(from)) {
            return false;
        }
        makeParent(to);
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the bitmap as PNG when the path ends in .png, else as JPEG. */
    public static boolean writeFile(String path, Bitmap bitmap) {
        if (path == null || bitmap == null) {
            return false;
        }
        makeParent(path);
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeFile(String path, String content, boolean append) {
        if (path == null) {
            return false;
        }
        makeParent(path);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path, append), StandardCharsets.UTF_8)) {
            if (content != null) {
                out.write(content);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void makeParent(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
