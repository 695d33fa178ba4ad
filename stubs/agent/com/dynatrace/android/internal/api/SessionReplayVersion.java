// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.internal.api;

public final class SessionReplayVersion {
    public static String getFullVersion() {
        return "8.267.1.1005";
    }
}
