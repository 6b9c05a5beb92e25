// Stand-in for AgentWeb's com.just.agentweb.DefaultWebClient (library not served): how links into
// other apps are opened.
package com.just.agentweb;

public class DefaultWebClient {

    /**
     * Only ASK is defined here; AgentWeb's enum also has DERECT and DISALLOW.
     */
    public enum OpenOtherPageWays {
        /** Ask the user before opening another app. */
        ASK
    }
}
