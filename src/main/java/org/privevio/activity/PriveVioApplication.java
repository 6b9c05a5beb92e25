/*
 * Sets up the application process. The native library is loaded when the class is loaded, and
 * multidex is installed in attachBaseContext before onCreate runs. onCreate then starts crash
 * reporting, starts SyncService and creates the DaoManager singleton early.
 */
package org.privevio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.tencent.bugly.crashreport.CrashReport;

import org.privevio.lib.base.BaseApplication;
import org.privevio.lib.dao.DaoManager;
import org.privevio.service.SyncService;

public class PriveVioApplication extends BaseApplication {
    static {
        System.loadLibrary("privevio-lib");
    }

    private Intent syncService;
    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID", false);
        syncService = new Intent(getApplicationContext(), SyncService.class);
        SyncService.isStart = true;
        // From Android 8.0 on, a service started with startForegroundService must call
        // startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(syncService);
        } else {
            startService(syncService);
        }

        DaoManager.getInstance(this);
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
