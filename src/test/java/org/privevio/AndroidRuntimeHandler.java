package org.privevio;

import org.junit.runner.notification.RunListener;

/**
 * Test-run listener (surefire): gives the test JVM a default uncaught-exception handler before any
 * test starts, as Android's runtime has one in every app process. Bugly, which PriveVioApplication
 * starts in every Robolectric test, hands a crash on to that handler; without one it ends the whole
 * JVM (System.exit) at the first exception on any background thread. This one prints it, as the JVM would.
 */
public class AndroidRuntimeHandler extends RunListener {

    public AndroidRuntimeHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace();
        });
    }
}
