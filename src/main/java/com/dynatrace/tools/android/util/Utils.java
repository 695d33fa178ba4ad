package com.dynatrace.tools.android.util;

import java.util.Locale;

import org.gradle.api.GradleException;
import org.gradle.util.GradleVersion;

public class Utils {

    /**
     * Capitalizes first letter
     *
     * @param word the word to capitalize
     * @return the word with an upper case first letter
     */
    public static String capitalize(String word) {
        // Throws on an empty string or null. Locale.ROOT keeps the result the same on every
        // machine locale.
        return word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
    }

    /**
     * Uses reflection to get a value from a class.
     *
     * @param object the object to invoke the method on
     * @param methodName name of a declared method without parameters
     * @param <T> expected result type
     * @return the value returned by the method
     * @throws Exception if the method can't be found or invoked
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    public static <T> T getValue(Object object, String methodName) throws Exception {
        // Only methods declared on the runtime class itself are found, not inherited ones; a wrong
        // T surfaces as ClassCastException at the caller.
        return (T) object.getClass().getDeclaredMethod(methodName).invoke(object);
    }

    /**
     * Verify used Gradle version. If used version is below 6.1.1 throws an exception
     */
    public static void verifyGradleVersion() {
        // GradleVersion compares numerically, so "6.10" ranks above "6.1.1"; versions equal to
        // 6.1.1 pass.
        if (GradleVersion.current().compareTo(GradleVersion.version("6.1.1")) < 0) {
            throw new GradleException("Unsupported Gradle version " +
                GradleVersion.current().getVersion() + " used");
        }
    }

    /**
     * Checks if classes of the old plugin are available
     *
     * @return true if classes of the old plugin could be found
     */
    public static boolean isOldPluginApplied() {
        try {
            // Both classes must load for a true result; catching Throwable also turns linkage
            // errors (such as NoClassDefFoundError) into false instead of failing the build.
            Class.forName("com.dynatrace.tools.android.DynatraceAndroidPlugin");
            Class.forName("com.dynatrace.tools.android.DynatraceConfig");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
