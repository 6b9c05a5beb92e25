/*
 * Starts the application as the manifest names it under Robolectric and checks what its start
 * leaves behind: NativeUtils.toDecrypt answering, SyncService started and flagged, the database
 * file created, and BaseApplication's width and height set above zero.
 */
package org.privevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.privevio.lib.base.BaseApplication;
import org.privevio.lib.dao.DaoManager;
import org.privevio.lib.utils.NativeUtils;
import org.privevio.service.SyncService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PriveVioApplicationTest {

    /** A fresh process: no DaoManager left from an earlier test of this JVM (its singleton is static). */
    @BeforeClass
    public static void freshProcess() throws Exception {
        // The singleton lives in a private static field reached by its name, so renaming
        // daoManager in DaoManager makes this throw NoSuchFieldException; clearing it before any
        // test means the database file checked below comes from this start.
        Field instance = DaoManager.class.getDeclaredField("daoManager");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Job 1, the Application part: started from the manifest as the process would start it. */
    @Test
    public void startLoadsNativeLibraryStartsSyncAndOpensDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PriveVioApplication);
        assertEquals("ak,sk", NativeUtils.toDecrypt("ak", "sk"));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertTrue(SyncService.isStart);
        assertTrue(app.getDatabasePath("privevio-word-one.db").exists());
        assertTrue(BaseApplication.width > 0 && BaseApplication.height > 0);
    }
}
