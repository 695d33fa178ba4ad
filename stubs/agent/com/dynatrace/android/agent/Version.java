// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.agent;

public final class Version {
    public static String getFullVersion() {
        return "8.267.1.1005";
    }
}
