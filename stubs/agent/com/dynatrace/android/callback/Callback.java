// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.callback;

/**
 * The plugin checks that this class is on the app's classpath; instrumented listeners call into it.
 */
public final class Callback {
    public static void onClick_enter(android.view.View view) {
    }

    public static void onClick_exit() {
    }
}
