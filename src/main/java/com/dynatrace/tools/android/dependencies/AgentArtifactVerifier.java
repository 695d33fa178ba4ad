/*
 * Inspects each resolved dependency component and fails the build when a Dynatrace agent
 * artifact's version differs from the plugin's full version. accept first narrows to the one
 * group, then matches one of the two artifact names and passes that artifact's label and version
 * to verify. Every other component is passed over without a message.
 */
package com.dynatrace.tools.android.dependencies;

import com.dynatrace.tools.android.Version;

import java.util.function.Consumer;

import org.gradle.api.GradleException;
import org.gradle.api.artifacts.ModuleVersionIdentifier;
import org.gradle.api.artifacts.result.ResolvedComponentResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentArtifactVerifier implements Consumer<ResolvedComponentResult> {
  private static final Logger logger = LoggerFactory.getLogger("AgentArtifactVerifier");

  private static final String GROUP_ID = "com.dynatrace.agent";
  private static final String MOBILE_AGENT = "agent-android";
  private static final String SESSION_REPLAY = "android-replay-agent";

  @Override
  public void accept(ResolvedComponentResult resolvedComponentResult) {
    final ModuleVersionIdentifier moduleVersion = resolvedComponentResult.getModuleVersion();
    // Components without module coordinates cannot be matched by group and name, so they are
    // skipped.
    if (moduleVersion == null) {
      return;
    }

    if (!GROUP_ID.equals(moduleVersion.getGroup())) {
      return;
    }

    // Other artifact names inside the same group fall through both branches and are not checked.
    if (MOBILE_AGENT.equals(moduleVersion.getName())) {
      verify("OneAgent", moduleVersion.getVersion());
    } else if (SESSION_REPLAY.equals(moduleVersion.getName())) {
      verify("Session Replay", moduleVersion.getVersion());
    }
  }

  private void verify(String artifactName, String version) {
    // The comparison is an exact string match; a null version also throws, because equals(null) is
    // false.
    if (Version.getFullVersion().equals(version)) {
      logger.debug(artifactName + " version " + version + " confirmed");
    } else {
      throw new GradleException(
          "Dynatrace Android Gradle plugin version "
              + Version.getFullVersion()
              + " and "
              + artifactName
              + " version "
              + version
              + " are not compatible");
    }
  }
}
