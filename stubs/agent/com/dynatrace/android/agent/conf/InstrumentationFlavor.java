// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.agent.conf;

public enum InstrumentationFlavor {
    PLAIN,
    XAMARIN,
    CORDOVA,
    FLUTTER,
    REACT_NATIVE,
    MAUI
}
