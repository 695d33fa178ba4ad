/*
 * Adds Dynatrace bytecode instrumentation to an Android application build through a transform that
 * is registered as soon as the plugin is applied. The Dynatrace extension must already exist on
 * the root project or on this module, or applying fails. Dependencies are added while variants are
 * configured: the mobile agent, plus either the Session Replay SDK or its no-op variant. Once the
 * project is evaluated, the configurations are validated. Each variant's transform task and
 * manifest processing task are then wired up, based on the variant configuration that matches the
 * variant's name.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.dynatrace.tools.android.api.VerificationUtil;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorAppBundle;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorMultiApk;
import com.dynatrace.tools.android.manifest.StrictErrorAction;
import com.dynatrace.tools.android.util.Utils;
import com.google.common.base.CaseFormat;

import java.util.Optional;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskInputs;
import org.gradle.api.tasks.TaskOutputs;
import org.gradle.api.tasks.TaskProvider;

/**
 * Android Plugin for Gradle.
 * This plugin will add the Dynatrace Smart Agent bytecode transformation.
 */
@Deprecated
public class LegacyInstrumentationPlugin implements Plugin<Project> {
	/**
	 * Builds the transform task name up to, but not including, the variant suffix. Input types are
	 * converted from UPPER_UNDERSCORE to UpperCamel, sorted, and joined with "And". For example,
	 * RESOURCES and CLASSES become "transformClassesAndResourcesWith" + name + "For". Sorting
	 * makes the prefix independent of the order that getInputTypes returns.
	 */
	private static String generateTransformTaskNamePrefix(final Transform transformer) {
		return "transform" +
				transformer.getInputTypes().stream()
						.map((inputType) -> CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, inputType.name()))
						.sorted()
						.collect(Collectors.joining("And")) +
				"With" +  Utils.capitalize(transformer.getName()) + "For";
	}

	/**
	 * Returns the root project's extension when it has one; otherwise returns this module's
	 * extension, or null when neither project declares it.
	 */
	static DynatraceExtension determineExtension(final Project project) {
		DynatraceExtension extension;
		if ((extension = project.getRootProject().getExtensions().findByType(DynatraceExtension.class)) == null) {
			extension = project.getExtensions().findByType(DynatraceExtension.class);
		}
		return extension;
	}

	@Override
	public void apply(final Project project) {
		final var gradleProperties = new DynatraceGradleProperties.PropertyFactory()
				                             .fromProject(project)
				                             .build();
		final AgpVersion agpVersion = new AgpVersionParser().determineAgpVersionLegacy();
		final AppExtension androidExt = project.getExtensions().getByType(AppExtension.class);
		DynatraceExtension extension = determineExtension(project);
		if (extension == null) {
			throw new GradleException("No Dynatrace extension found");
		}
		// The transform is registered before evaluation and receives per-variant configurations
		// later, as each transform task is configured.
		final DynatraceTransformer transformer = new DynatraceTransformer(extension, androidExt, gradleProperties.getInstrumentationFlavor());
		androidExt.registerTransform(transformer);

		project.getTasks().register("printVariantAffiliation", LegacyPrintVariantAffiliationTask.class, printVariantAffiliationTask -> {
			printVariantAffiliationTask.setGroup("transformation");
			printVariantAffiliationTask.setDescription("Prints which Dynatrace variant configuration is used for each variant");
		});

		// Dependency injection and manifest instrumentation happen only in modules that apply the
		// application plugin; library modules get just the transform.
		final boolean isApplicationModule = project.getPlugins().hasPlugin("com.android.application");
		if (isApplicationModule) {
			final Configuration config = project.getConfigurations().getByName("api");
			config.withDependencies((dependencies) -> dependencies.add(project.getDependencies().create(DependencyProducer.mobileAgent())));

			androidExt.getApplicationVariants().configureEach((applicationVariant) -> {
				// if an agent configuration of the customer is using Session Replay we also have to inject the SessionReplay SDK
				final boolean isSessionReplayCustomer = extension.getConfigurations().stream().anyMatch(it -> it.getSessionReplay().isEnabled());
				// Runs only when at least one configuration enables Session Replay. Each variant
				// then gets exactly one of the two Session Replay artifacts on its "<variant>Api"
				// configuration: the real SDK when its matched configuration is enabled with
				// Session Replay, otherwise the no-op one.
				if (isSessionReplayCustomer) {
					final Optional<VariantConfiguration> result;
					if (!extension.isPluginEnabled()) {
						result = Optional.empty();
					} else {
						result = VariantConfigurationUtil.determineVariantConfiguration(extension, applicationVariant.getName());
					}
					final boolean isEnabled = result.map(VariantConfiguration::isEnabled).orElse(false);

					final Configuration configVariantSpecific = project.getConfigurations().getByName(applicationVariant.getName() + "Api");
					// result.get() is reached only when isEnabled is true, which requires a
					// present result, so it cannot throw here.
					if  (isEnabled && result.get().getSessionReplay().isEnabled()) {
						configVariantSpecific.withDependencies((dependencies) -> dependencies.add(project.getDependencies().create(DependencyProducer.sessionReplay())));
					} else {
						configVariantSpecific.withDependencies((dependencies) -> dependencies.add(project.getDependencies().create(DependencyProducer.sessionReplayNoop())));
					}
				}
			});
		}

		project.afterEvaluate((evaluatedProject) -> {
			// Strict mode turns an empty configuration container into a build failure at the end
			// of evaluation.
			if (extension.isStrictMode() && extension.getConfigurations().isEmpty()) {
				throw new GradleException("No configuration for the Dynatrace Android Gradle plugin found! Please copy the configuration block from the instrumentation wizard to the proper location.");
			}
			if (extension.isPluginEnabled()) {
				// configureEach also verifies configurations added after this point; the prefix
				// names the configuration in the error text.
				extension.getConfigurations().configureEach((extConf) -> VerificationUtil.verifyVariantConfiguration("Invalid configuration '" + extConf.getName() + "': ", extConf));
			}

			final String genericTaskName = generateTransformTaskNamePrefix(transformer);

			androidExt.getApplicationVariants().configureEach((applicationVariant) -> {
				final Optional<VariantConfiguration> result;
				if (!extension.isPluginEnabled()) {
					result = Optional.empty();
				} else {
					result = VariantConfigurationUtil.determineVariantConfiguration(extension, applicationVariant.getName());
				}

				// named() looks the task up by its full name (prefix plus variant) and fails if no
				// task has that name.
				final TaskProvider<Task> transformTaskProvider = project.getTasks().named(genericTaskName + Utils.capitalize(applicationVariant.getName()));
				transformTaskProvider.configure(configureTransformTask(androidExt, applicationVariant, transformer, result));
				if (isApplicationModule) {
					if (result.isPresent()) {
						final VariantConfiguration conf = result.get();
						// A matched but disabled configuration leaves the manifest task untouched.
						if (conf.isEnabled()) {
							// support multi-apk manifest instrumentation (install/deploy and standard apk build)
							// as well as Android app bundle manifest instrumentation
							final TaskProvider<Task> manifestTaskProvider = project.getTasks().named("process" + Utils.capitalize(applicationVariant.getName()) + "Manifest");
							manifestTaskProvider.configure(configureManifestTask(applicationVariant, agpVersion, conf.getDebug().isFailOnWarnings()));
						}
					} else if (extension.isStrictMode() && extension.isPluginEnabled()) {
						// strict mode without a variant configuration results in a build error
						final TaskProvider<Task> manifestTaskProvider = project.getTasks().named("process" + Utils.capitalize(applicationVariant.getName()) + "Manifest");
						manifestTaskProvider.configure(configureManifestTaskError(applicationVariant.getName()));
					}
				}
			});
		});
	}

	/**
	 * Returns a lazy action, so the variant configuration reaches the transformer only when Gradle
	 * configures the task. Storing the copy as an input property means a configuration change
	 * invalidates the task's up-to-date state. Caching stays enabled only for a present, enabled
	 * configuration; a missing or disabled one forces cacheIf(false).
	 */
	private Action<? super Task> configureTransformTask(
			final AppExtension androidExt,
			final ApplicationVariant applicationVariant,
			final DynatraceTransformer transformer,
			final Optional<VariantConfiguration> result) {
		return (task) -> {
			final TaskInputs input = task.getInputs();
			final TaskOutputs output = task.getOutputs();

			boolean caching = false;
			if (result.isPresent()) {
				final VariantConfiguration origConf = result.get();
				transformer.addVariantSpecificConfiguration(applicationVariant.getName(), origConf);

				input.property("variantConfiguration", VariantConfigurationUtil.copy(origConf));

				// don't cache if plugin is disabled by the configuration
				caching = origConf.isEnabled();
			}

			// only the file names of the boot classpath are considered, not their absolute paths
			input.files(androidExt.getBootClasspath())
					.withPropertyName("bootClasspath")
					.withPathSensitivity(PathSensitivity.NAME_ONLY);

			// don't cache if not desired to by the configuration
			if (!caching) {
				// A predicate that always returns false keeps this task's outputs out of the build
				// cache.
				output.cacheIf((task1) -> false);
			}
		};
	}

	/**
	 * failsOnWarning is an input, so toggling it reruns manifest processing. One doLast action is
	 * added per variant output, for example one per split APK, and each is keyed by its sanitized
	 * directory name. Only an AGP version equal to 4.0 uses the app bundle instrumentor; every
	 * other version uses the multi-APK one.
	 */
	private Action<? super Task> configureManifestTask(
			final ApplicationVariant applicationVariant,
			final AgpVersion agpVersion,
			final boolean failsOnWarning) {
		return (manifestProcessorTask) -> {
			final TaskInputs input = manifestProcessorTask.getInputs();
			input.property("failsOnWarning", failsOnWarning);
			applicationVariant.getOutputs().configureEach((apkVariant) -> {
				// strip path separators and '$' from the output directory name
				final String subVariantName = apkVariant.getDirName().replaceAll("[/$\\\\]", "");
				// Android Gradle plugin 4.0 uses the app bundle manifest instrumentation
				if (agpVersion.equals(new AgpVersion(4, 0))) {
					manifestProcessorTask.doLast(new ManifestInstrumentorAppBundle(subVariantName, agpVersion, failsOnWarning));
				} else {
					manifestProcessorTask.doLast(new ManifestInstrumentorMultiApk(subVariantName, failsOnWarning));
				}
			});
		};
	}

	/**
	 * The variant name is recorded as an input, and the strict-mode action runs after the task's
	 * own work, so the failure surfaces during manifest processing of the unmatched variant.
	 */
	private Action<? super Task> configureManifestTaskError(final String variantName) {
		return (manifestProcessorTask) -> {
			final TaskInputs input = manifestProcessorTask.getInputs();
			input.property("strictModeError", variantName);
			manifestProcessorTask.doLast(new StrictErrorAction(variantName));
		};
	}
}
