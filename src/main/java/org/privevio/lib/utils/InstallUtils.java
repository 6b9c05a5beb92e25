/*
 * Small Android helpers that find the current process name, check whether a package is installed,
 * and open a URL such as a store page.
 */
package org.privevio.lib.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

public class InstallUtils {
  public static final String upPage = "org.privevio";

  public static String getAppProcessName(Context context) {
    //当前应用pid
    int pid = android.os.Process.myPid();
    //任务管理类
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    //遍历所有应用
    List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
    // Returns the entry whose pid equals this process's pid; when none matches, an empty string is
    // returned.
    for (ActivityManager.RunningAppProcessInfo info : infos)
      if (info.pid == pid)//得到当前应用
        return info.processName;//返回进程名
    return "";
  }

  public static boolean isInstall(Context context, String packageName) {
    final PackageManager pm = context.getPackageManager();
    boolean installed = false;
    try {
      // getPackageInfo throws NameNotFoundException for a package that is not installed, so
      // reaching the next line means that it is installed.
      pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      installed = true;
    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }
    return installed;
  }

  public static void goToMarket(Context context, String url) {
    Uri uri = Uri.parse(url);
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    try {
      // If no app can handle the URL, the exception is only printed and nothing opens.
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

}
