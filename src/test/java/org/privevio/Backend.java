/*
 * Lazily creates one StandInServer for the whole test JVM and hands the same instance to every
 * caller; because the server is shared, each test resets it itself.
 */
package org.privevio;

import org.privevio.server.StandInServer;

/**
 * Starts the backend stand-in once per test JVM on the port the JVM's http proxy setting names, so the
 * app's own clients reach it unchanged, and points the storage setting at it.
 */
public final class Backend {

    private static StandInServer server;

    private Backend() {
    }

    public static synchronized StandInServer start() {
        if (server == null) {
            try {
                // parseInt throws NumberFormatException when http.proxyPort is unset, so the test
                // run has to define that property.
                server = new StandInServer(Integer.parseInt(System.getProperty("http.proxyPort")));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only on first creation, once the server knows its port.
            System.setProperty("privevio.storage.host", "127.0.0.1:" + server.port());
        }
        return server;
    }
}
