/*
 * Gradle plugin that, for each Android variant, picks a Dynatrace variant configuration and, when
 * that configuration is enabled, registers ASM bytecode instrumentation through
 * DynatraceClassVisitorFactory. In application modules it also rewrites the merged manifest of
 * each enabled variant. The Dynatrace extension is looked up on the root project first and then on
 * the module itself, and apply fails if neither has one. Application modules also get the mobile
 * agent on their api configuration, and either the session replay artifact or its no-op artifact
 * on each variant's Api configuration. A printVariantAffiliation task collects the
 * variant-to-configuration mapping, and agent artifact verification is attached to each enabled
 * variant's runtime classpath.
 */
package com.dynatrace.tools.android;

import com.android.build.api.artifact.SingleArtifact;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.android.build.api.variant.Variant;
import com.android.build.api.variant.VariantBuilder;
import com.dynatrace.tools.android.api.VerificationUtil;
import com.dynatrace.tools.android.dependencies.DependencyVerifier;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.manifest.ManifestTransformationTask;
import com.dynatrace.tools.android.transformation.AsmVariantConfiguratorFactory;
import com.dynatrace.tools.android.transformation.DynatraceClassVisitorFactory;
import com.dynatrace.tools.android.util.Utils;

import java.util.Optional;

import kotlin.Unit;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentationPlugin implements Plugin<Project> {

  private static final Logger logger = LoggerFactory.getLogger("InstrumentationPlugin");

  /**
   * A root project extension takes precedence over a module-local one; returns null when neither
   * project has registered a DynatraceExtension.
   */
  static DynatraceExtension determineExtension(Project project) {
    var extension = project.getRootProject().getExtensions().findByType(DynatraceExtension.class);
    if (extension == null) {
      extension = project.getExtensions().findByType(DynatraceExtension.class);
    }
    return extension;
  }

  @Override
  public void apply(final Project project) {
    // Built once per module and captured by every variant callback below.
    var gradleProperties = new DynatraceGradleProperties.PropertyFactory().fromProject(project).build();

    var dynatraceExtension = determineExtension(project);
    if (dynatraceExtension == null)
      throw new GradleException("No Dynatrace extension found");

    var agpVersion = new AgpVersionConverter().determineAndroidPluginVersion(project);
    AndroidComponentsExtension<?, VariantBuilder, Variant> androidExtension =
        project.getExtensions().getByType(AndroidComponentsExtension.class);
    // Only application modules get manifest rewriting and dependency injection; other modules only
    // get bytecode instrumentation.
    boolean isApplicationModule = project.getPlugins().hasPlugin("com.android.application");

    if (isApplicationModule) {
      configureMobileAgentDependencies(project);
    }

    var printVariantAffiliationTask = createPrintVariantAffiliationTask(project);

    var dependencyVerifier = new DependencyVerifier(project);

    // The callback runs once per variant, so configuration errors such as strict-mode failures are
    // raised while that variant is processed.
    androidExtension.onVariants(androidExtension.selector().all(), variant -> {
      var configuration = getVerifiedConfiguration(variant, dynatraceExtension);

      logger.debug("Setup transformation for variant '{}' using configuration {}", variant.getName(), configuration);

      // An empty configuration (plugin disabled, or no match outside strict mode) counts as
      // disabled.
      var isEnabled = configuration.map(VariantConfiguration::isEnabled).orElse(false);
      // Configured lazily through the provider; variants without a configuration are recorded with
      // an empty name.
      printVariantAffiliationTask.configure(task ->
          task.getVariantMapping().put(variant.getName(), configuration.map(VariantConfiguration::getName).orElse("")));

      if (isApplicationModule) {
        if (isEnabled) {
          setupManifestInstrumentation((ApplicationVariant) variant, project);
        }

        // Checks every configuration, not only this variant's, so once any configuration enables
        // session replay each variant gets either the real or the no-op dependency;
        // configuration.get() below only runs when isEnabled is true, which implies the Optional
        // is present.
        boolean isSessionReplayCustomer = dynatraceExtension.getConfigurations().stream()
            .anyMatch(it -> it.getSessionReplay().isEnabled());

        if (isSessionReplayCustomer) {
          configureSessionReplayDependencies(project, variant.getName(), isEnabled && configuration.get().getSessionReplay().isEnabled());
        }
      }

      if (isEnabled) {
        // For a variant named "debug" this verifies the "debugRuntimeClasspath" configuration.
        dependencyVerifier.configureAgentArtifactVerification(variant.getName() + "RuntimeClasspath");
        setupBytecodeInstrumentation(variant, configuration.get(), agpVersion, gradleProperties);
      }
    });
  }

  private TaskProvider<PrintVariantAffiliationTask> createPrintVariantAffiliationTask(Project project) {
    return project.getTasks().register("printVariantAffiliation", PrintVariantAffiliationTask.class, task -> {
      task.setGroup("transformation");
      task.setDescription("Prints which Dynatrace variant configuration is used for each variant");
    });
  }

  /**
   * The empty-configurations check in strict mode comes first, so it throws even when the plugin
   * is disabled; a matched configuration is verified before it is returned, and an unmatched
   * variant throws only in strict mode.
   */
  private Optional<VariantConfiguration> getVerifiedConfiguration(Variant variant, DynatraceExtension dynatraceExtension) {
    if (dynatraceExtension.isStrictMode() && dynatraceExtension.getConfigurations().isEmpty()) {
      throw new GradleException("No configuration for the Dynatrace Android Gradle plugin found! Please copy the configuration block from the instrumentation wizard to the proper location.");
    }

    if (!dynatraceExtension.isPluginEnabled()) {
      return Optional.empty();
    }

    var result = VariantConfigurationUtil.determineVariantConfiguration(dynatraceExtension, variant.getName());

    if (result.isPresent()) {
      var config = result.get();
      VerificationUtil.verifyVariantConfiguration("Invalid configuration '" + config.getName() + "': ", config);
      return result;
    } else if (dynatraceExtension.isStrictMode()) {
      throw new GradleException("No configuration for the Dynatrace Android Gradle plugin found that matches variant: '" + variant.getName() + "'");
    } else {
      return Optional.empty();
    }
  }

  private void setupBytecodeInstrumentation(Variant variant, VariantConfiguration configuration,
                                            AgpVersion agpVersion,
                                            DynatraceGradleProperties gradleProperties) {
    // The configurator implementation depends on the detected Android Gradle plugin version.
    var variantConfigurator = new AsmVariantConfiguratorFactory().createAsmVariantConfigurator(agpVersion);
    variantConfigurator.transformClassesWith(variant,
        DynatraceClassVisitorFactory.class,
        InstrumentationScope.ALL,
        params -> {
          var variantConfig = params.getVariantConfiguration();
          variantConfig.set(configuration);
          variantConfig.disallowChanges();

          var instrumentationFlavor = params.getInstrumentationFlavor();
          instrumentationFlavor.set(gradleProperties.getInstrumentationFlavor());
          instrumentationFlavor.disallowChanges();

          var sessionReplayComposeIsInstrumentable = params.getSessionReplayComposeIsInstrumentable();
          sessionReplayComposeIsInstrumentable.set(gradleProperties.isSessionReplayComposeEnabled());
          sessionReplayComposeIsInstrumentable.disallowChanges();
          return Unit.INSTANCE;
        });
    // Stack frames are recomputed only for classes the visitor factory instrumented.
    variantConfigurator.setAsmFramesComputationMode(variant, FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES);
  }

  private void setupManifestInstrumentation(ApplicationVariant variant, Project project) {
    // One task is registered per enabled variant, named after the variant.
    var manifestTransformTask =
        project.getTasks().register("instrument" + Utils.capitalize(variant.getName()) + "ManifestWithDynatrace"
            , ManifestTransformationTask.class);

    // The task reads the merged manifest as its input and its output replaces that artifact for
    // later consumers of the variant.
    variant.getArtifacts().use(manifestTransformTask)
        .wiredWithFiles(ManifestTransformationTask::getInputManifest, ManifestTransformationTask::getInstrumentedManifest)
        .toTransform(SingleArtifact.MERGED_MANIFEST.INSTANCE);
  }

  /**
   * Add the mobile-agent and all its dependencies to the api configuration for this module.
   */
  private void configureMobileAgentDependencies(Project project) {
    // withDependencies adds the dependency lazily, when the configuration is resolved.
    var config = project.getConfigurations().getByName("api");

    config.withDependencies(dependencies -> dependencies.add(project.getDependencies().create(DependencyProducer.mobileAgent())));
  }

  /**
   * Add the session replay dependencies depending on the supplied config
   * This should only be used for apps with an "application" plugin.
   *
   * @param enabled     whether session replay is enabled for this variant or not
   */
  private void configureSessionReplayDependencies(Project project, String variantName, boolean enabled) {
    // Uses the variant-specific configuration, for example "debugApi" for variant "debug"; it must
    // already exist or getByName throws.
    var config = project.getConfigurations().getByName(variantName + "Api");

    if (enabled) {
      config.withDependencies(dependencies -> dependencies.add(project.getDependencies().create(DependencyProducer.sessionReplay())));
    } else {
      config.withDependencies(dependencies -> dependencies.add(project.getDependencies().create(DependencyProducer.sessionReplayNoop())));
    }
  }

}
