package com.dynatrace.tools.android;

/**
 * Class that contains the Dynatrace Android Gradle plugin version.
 */
public final class Version {
    /**
     * Both strings are identical here. They must agree with the numeric parts below, which use the
     * pattern major.minor.revision.buildNumber: 8.267.1.1005.
     */
    private static final String version = "8.267.1.1005";
    private static final String fullVersion = "8.267.1.1005";
    private static final int major = 8;
    private static final int minor = 267;
    private static final int revision = 1;
    private static final int buildNumber = 1005;

    /**
     * @return short version number
     */
    public static String getVersion() {
        return version;
    }

    /**
     * @return the full version number
     */
    public static String getFullVersion() {
        return fullVersion;
    }

    public static int getMajor() {
        return major;
    }

    public static int getMinor() {
        return minor;
    }

    public static int getRevision() {
        return revision;
    }

    public static int getBuildNumber() {
        return buildNumber;
    }
}
