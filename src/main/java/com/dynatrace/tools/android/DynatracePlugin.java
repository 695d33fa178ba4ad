/*
 * Root-project Gradle plugin that registers the dynatrace extension. It applies the
 * instrumentation plugin to every subproject that uses the Android application or dynamic-feature
 * plugin. Unless dynatrace.ignoreBuildWarning is true, it fails when applied to a non-root project
 * or when the root project itself gets an Android or java-library plugin. Subprojects are handled
 * through withPlugin callbacks, so it does not matter when a subproject applies its Android
 * plugin.
 */
package com.dynatrace.tools.android;

import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.util.Utils;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.AppliedPlugin;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.api.plugins.PluginManager;
import org.gradle.internal.reflect.Instantiator;

public class DynatracePlugin implements Plugin<Project> {

    private static final String IGNORE_BUILD_WARNING = "dynatrace.ignoreBuildWarning";

    private static final String ERROR_MSG =
            " If you are sure that the plugin is applied correctly, you can deactivate the build checks with the " +
                    "Gradle project property '-Pdynatrace.ignoreBuildWarning=true'.";

    private final Instantiator instantiator;

    @Inject
    public DynatracePlugin(final Instantiator instantiator) {
        this.instantiator = instantiator;
    }

    /**
     * Shared with DynatraceModulePlugin; project and instantiator become DynatraceExtension
     * constructor arguments. Gradle throws if an extension named dynatrace already exists on the
     * project.
     */
    static DynatraceExtension createExtension(final Project project, final Instantiator instantiator) {
        return project.getExtensions().create("dynatrace", DynatraceExtension.class, project, instantiator);
    }

    public static String agentDependency() {
        return DependencyProducer.mobileAgent();
    }

    @Override
    public void apply(final Project project) {
        Utils.verifyGradleVersion();

        if (Utils.isOldPluginApplied()) {
            throw new GradleException(
                    "Your build script classpath also contains an older version of the Dynatrace Android Gradle plugin. " +
                            "You must remove the old version from your build script classpath.");
        }

        // A missing property gives false, so the checks run by default, and only the text true, in
        // any case, turns them off.
        boolean ignoreBuildWarning = Boolean.parseBoolean((String) project.findProperty(IGNORE_BUILD_WARNING));
        if (!ignoreBuildWarning) {
            // This is an identity check, so only the root project itself passes.
            if (project != project.getRootProject()) {
                throw new GradleException(
                        "The Dynatrace Android Gradle plugin must be applied in the top-level build.gradle " +
                                "(or build.gradle.kts) file." + ERROR_MSG
                );
            }

            // withPlugin runs this action at once if the plugin is already applied, or later when
            // it is, so the build fails in either order.
            Action<AppliedPlugin> cancelBuildAction = appliedPlugin -> {
                throw new GradleException(
                        "The Dynatrace Android Gradle plugin can't be directly applied to a Java- or " +
                                "Android-related module. It must be applied in the top-level build.gradle " +
                                "(or build.gradle.kts) file " +
                                "(see https://developer.android.com/studio/build#build-files )." + ERROR_MSG
                );
            };
            detectCommonModules(project.getPluginManager(), cancelBuildAction);
        }

        createExtension(project, instantiator);

        final Action<? super ObjectConfigurationAction> applyPluginAction;
        if (AgpVersionUtil.isAndroidPluginVersionAvailable()) {
            applyPluginAction = objectConfigurationAction -> objectConfigurationAction.plugin(
                    InstrumentationPlugin.class);
        } else {
            applyPluginAction = objectConfigurationAction -> objectConfigurationAction.plugin(
                    LegacyInstrumentationPlugin.class);
        }
        // subprojects covers every descendant project, not only direct children.
        project.subprojects(subproject -> {
            // Application is deferred until the subproject applies one of the two Android plugins.
            Action<AppliedPlugin> appliedPluginAction = appliedPlugin -> subproject.apply(applyPluginAction);
            subproject.getPluginManager().withPlugin("com.android.application", appliedPluginAction);
            subproject.getPluginManager().withPlugin("com.android.dynamic-feature", appliedPlugin -> subproject.apply(applyPluginAction));
        });
    }

    private void detectCommonModules(final PluginManager pluginmanager,
                                     final Action<AppliedPlugin> appliedPluginAction) {
        pluginmanager.withPlugin("com.android.application", appliedPluginAction);
        pluginmanager.withPlugin("com.android.library", appliedPluginAction);
        pluginmanager.withPlugin("com.android.dynamic-feature", appliedPluginAction);
        detectInstantAppModules(pluginmanager, appliedPluginAction);
        pluginmanager.withPlugin("java-library", appliedPluginAction);
    }

    /**
     * Routes the instant app and feature plugin ids to the same cancel action as the other module
     * types.
     */
    @Deprecated
    private void detectInstantAppModules(final PluginManager pluginmanager,
                                         final Action<AppliedPlugin> appliedPluginAction) {
        pluginmanager.withPlugin("com.android.instantapp", appliedPluginAction);
        pluginmanager.withPlugin("com.android.feature", appliedPluginAction);
    }
}
