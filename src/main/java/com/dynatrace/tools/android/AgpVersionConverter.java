/*
 * Reads the Android Gradle plugin version from the project's AndroidComponentsExtension and
 * reduces it to a major/minor AgpVersion. It rejects versions at or above the supported maximum. A
 * preview build is only logged, not rejected.
 */
package com.dynatrace.tools.android;

import com.android.build.api.AndroidPluginVersion;
import com.android.build.api.variant.AndroidComponentsExtension;

import org.gradle.api.Project;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgpVersionConverter {
    private static final Logger logger = LoggerFactory.getLogger(AgpVersionConverter.class.getSimpleName());

    public AgpVersion determineAndroidPluginVersion(final Project project) {
        // getByType throws if no AndroidComponentsExtension is registered, so an Android plugin
        // must already be applied to the project.
        AndroidComponentsExtension<?, ?, ?> androidExtension = project.getExtensions().getByType(
                AndroidComponentsExtension.class);

        AndroidPluginVersion androidPluginVersion = androidExtension.getPluginVersion();

        if (androidPluginVersion.getPreviewType() != null) {
            logger.info("[Dynatrace] Preview version of the Android Gradle plugin detected. For production builds a stable Android Gradle plugin version is recommended.");
        }
        // Only major and minor are kept, so 8.3.1 and a preview of 8.3 both become AgpVersion(8,
        // 3).
        AgpVersion agpVersion = new AgpVersion(androidPluginVersion.getMajor(), androidPluginVersion.getMinor());

        // With MAX_VERSION at 9.0, any 9.x or later throws, while 8.x passes on.
        if (AgpVersionUtil.isVersionTooHigh(agpVersion)) {
            throw new RuntimeException(androidPluginVersion + " is not supported. " +
                    "Make sure to use the latest version of the Dynatrace Android Gradle Plugin");
        }

        return agpVersion;
    }
}
