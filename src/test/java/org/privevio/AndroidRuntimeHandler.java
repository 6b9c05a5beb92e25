/*
 * A JUnit RunListener that does all its work in its constructor, setting two JVM-wide values once
 * for the whole run; it overrides none of the listener's callbacks.
 */
package org.privevio;

import org.junit.runner.notification.RunListener;

/**
 * Test-run listener (surefire): gives the test JVM a default uncaught-exception handler before any
 * test starts, as Android's runtime has one in every app process. Bugly, which PriveVioApplication
 * starts in every Robolectric test, hands a crash on to that handler; without one it ends the whole
 * JVM (System.exit) at the first exception on any background thread. This one prints it, as the JVM would.
 * It also names the VM as Android's, so that Retrofit delivers replies on the main looper as on a device
 * (on a plain JVM it calls back on OkHttp's thread, where the screens' views must not be touched);
 * tests idle the main looper while they wait for a reply.
 */
public class AndroidRuntimeHandler extends RunListener {

    public AndroidRuntimeHandler() {
        // Set before any test code runs, so Retrofit already sees it when it first picks its
        // platform.
        System.setProperty("java.vm.name", "Dalvik");
        // Prints the thread name and stack trace to stderr and lets only that thread end; the run
        // goes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace();
        });
    }
}
