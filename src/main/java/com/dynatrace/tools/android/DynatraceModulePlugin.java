/*
 * Gradle plugin applied to a single module. It checks the Gradle version, that the module is an
 * Android application or dynamic-feature module, that no older plugin is on the classpath, and
 * that the root-level plugin is not also applied. Then it registers the dynatrace extension and
 * applies either the new or the legacy instrumentation plugin to this module.
 */
package com.dynatrace.tools.android;

import com.dynatrace.tools.android.util.Utils;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.internal.reflect.Instantiator;

public class DynatraceModulePlugin implements Plugin<Project> {

    private final Instantiator instantiator;

    @Inject
    public DynatraceModulePlugin(final Instantiator instantiator) {
        this.instantiator = instantiator;
    }

    @Override
    public void apply(Project project) {
        Utils.verifyGradleVersion();
        // hasPlugin only sees plugins applied so far, so the Android plugin must be applied before
        // this one in the module's build script.
        final boolean isApplicationModule = project.getPlugins().hasPlugin("com.android.application");
        if (!isApplicationModule && !project.getPlugins().hasPlugin("com.android.dynamic-feature")) {
            throw new GradleException(
                    "The Dynatrace Android Gradle Plugin can only be applied to Android application or dynamic-feature modules");
        }

        if (Utils.isOldPluginApplied()) {
            throw new GradleException(
                    "Your build script classpath also contains an older version of the Dynatrace Android Gradle plugin. " +
                            "You must remove the old version from your build script classpath.");
        }

        Project rootProject = project.getRootProject();
        if (rootProject.getPlugins().hasPlugin("com.dynatrace.instrumentation")) {
            throw new GradleException(
                    "It is not possible to use both Dynatrace plugins ('com.dynatrace.instrumentation' and " +
                            "'com.dynatrace.instrumentation.module') for the same module.");
        }

        // Registers the same dynatrace extension the root plugin uses, through its shared helper.
        DynatracePlugin.createExtension(project, instantiator);

        final Action<? super ObjectConfigurationAction> applyPluginAction;
        // The choice rests on whether AndroidComponentsExtension can be loaded, not on a parsed
        // version number.
        if (AgpVersionUtil.isAndroidPluginVersionAvailable()) {
            applyPluginAction = objectConfigurationAction -> objectConfigurationAction.plugin(
                    InstrumentationPlugin.class);
        } else {
            applyPluginAction = objectConfigurationAction -> objectConfigurationAction.plugin(
                    LegacyInstrumentationPlugin.class);
        }
        project.apply(applyPluginAction);
    }
}
