/*
 * Shares one file through the system chooser, using a FileProvider uri.
 */
package org.privevio.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 说明：把导出的文件发送出去（QQ、微信的"我的电脑"等），由系统选择接收的应用
 */
public class SendUtils {

    public static void sendPc(Activity activity, File file) {
        // The authority is the package name plus ".fileprovider"; it has to match a provider
        // declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type != null ? type : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "发送到"));
    }
}
