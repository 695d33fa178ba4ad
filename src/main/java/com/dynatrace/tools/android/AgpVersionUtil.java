/*
 * Holds the supported Android Gradle plugin range, from 4.0 inclusive up to 9.0 exclusive. It also
 * detects whether the newer variant API is on the classpath.
 */
package com.dynatrace.tools.android;

@Deprecated
final class AgpVersionUtil {

    public static final AgpVersion MIN_VERSION = new AgpVersion(4, 0);
    private static final AgpVersion MAX_VERSION = new AgpVersion(9, 0);

    private AgpVersionUtil() {
        // utility only
    }

    public static boolean isVersionTooLow(AgpVersion curVersion) {
        return curVersion.compareTo(MIN_VERSION) < 0;
    }

    public static boolean isVersionTooHigh(AgpVersion curVersion) {
        return curVersion.compareTo(MAX_VERSION) >= 0;
    }

    /**
     * True only when AndroidComponentsExtension can be loaded; the plugin classes use this to
     * choose between the new and the legacy instrumentation plugin.
     */
    public static boolean isAndroidPluginVersionAvailable() {
        try {
            Class.forName("com.android.build.api.variant.AndroidComponentsExtension");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
