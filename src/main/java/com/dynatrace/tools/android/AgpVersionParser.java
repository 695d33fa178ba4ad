/*
 * Finds the Android Gradle plugin version on the legacy path. A version class is loaded by
 * reflection from the build classpath, its version constant is read as a string, and that string
 * is parsed into major and minor and checked against the minimum supported version. Each failing
 * step of determineAgpVersionLegacy ends with an exception rather than a null result; only parse
 * returns null.
 */
package com.dynatrace.tools.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gradle.api.GradleException;

@Deprecated
public class AgpVersionParser {
    public AgpVersion parse(final String rawVersion) {
        // The pattern needs text after a second dot. "7.4.2" gives major 7 and minor 4, while
        // "7.4" does not match and parse returns null.
        final Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\..*");

        final Matcher versionMatcher = pattern.matcher(rawVersion);
        if (!versionMatcher.matches()) {
            return null;
        }
        final int major = Integer.parseInt(versionMatcher.group(1));
        final int minor = Integer.parseInt(versionMatcher.group(2));
        return new AgpVersion(major, minor);
    }

    public AgpVersion determineAgpVersionLegacy() {
        Class<?> clazz;
        try {
            // the AGP version is read from whichever of these Version classes is present
            clazz = Class.forName("com.android.Version");
        } catch (ClassNotFoundException e) {
            try {
                clazz = Class.forName("com.android.builder.model.Version");
            } catch (ClassNotFoundException ex) {
                throw new GradleException("The Dynatrace Android Gradle Plugin can only be applied to Android projects");
            }
        }

        final String rawVersion;
        try {
            // The field is static, so null is passed as the instance. A missing field, an access
            // failure or a non-String value all end in the same generic exception.
            rawVersion = (String) clazz.getDeclaredField("ANDROID_GRADLE_PLUGIN_VERSION").get(null);
        } catch (Exception e) {
            throw new RuntimeException("Unknown Android Gradle Plugin version detected");
        }

        final AgpVersion agpVersion = parse(rawVersion);
        if (agpVersion == null) {
            throw new RuntimeException(
                    "Unknown Android Gradle Plugin version \"" + rawVersion + "\" detected");
        }

        // For example, a raw version "3.6.1" parses to 3.6, which is below MIN_VERSION 4.0 and
        // aborts the build with the supported minimum in the message.
        if (AgpVersionUtil.isVersionTooLow(agpVersion)) {
            throw new RuntimeException(
                    "Android Gradle Plugin version \"" + rawVersion + "\" is not supported. " +
                            "Dynatrace Android Gradle plugin version " + Version.getFullVersion() +
                            " only supports Android Gradle Plugin version " +
                            AgpVersionUtil.MIN_VERSION.getMajor() + "." +
                            AgpVersionUtil.MIN_VERSION.getMinor() + " or above.");
        }

        return agpVersion;
    }
}
