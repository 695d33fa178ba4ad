/*
 * Hooks agent artifact verification onto a named Gradle configuration. Once that configuration is
 * resolved, every resolved component is handed to an AgentArtifactVerifier. An unknown
 * configuration name is not fatal: a warning is logged and verification is skipped.
 */
package com.dynatrace.tools.android.dependencies;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ResolvableDependencies;
import org.gradle.api.artifacts.UnknownConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyVerifier {
  private static final Logger logger = LoggerFactory.getLogger("DependencyVerifier");
  private final Project project;

  public DependencyVerifier(Project project) {
    this.project = project;
  }

  public void configureAgentArtifactVerification(String configurationName) {
    try {
      Configuration configuration = project.getConfigurations().getByName(configurationName);
      // The check is deferred to afterResolve, so it runs only if and when this configuration is
      // actually resolved, and a version mismatch surfaces then as the verifier's GradleException.
      configuration
          .getIncoming()
          .afterResolve(
              (ResolvableDependencies resolvableDependencies) -> {
                resolvableDependencies.getResolutionResult().getAllComponents().forEach(new AgentArtifactVerifier());
              });
    } catch (UnknownConfigurationException e) {
      // getByName throws for unknown names; the full exception goes to debug level only.
      logger.warn("Could not verify agent artifacts in configuration '" + configurationName + "'");
      logger.debug("Agent artifact verification canceled because of error: ", e);
    }
  }
}
