/*
 * Checks, through a supplied class loader, that the classes an instrumented build needs are
 * present and that the agent SDKs found there report the same full version as the plugin.
 * verifyClassPath runs the checks in a fixed order. It first rejects a legacy agent, then requires
 * the OneAgent SDK version to match, then requires the callback library, and only when session
 * replay is requested does it check the replay SDK version. Each failure throws
 * IllegalClassPathException with a message naming the problem.
 */
package com.dynatrace.tools.android.classpath;

import com.dynatrace.tools.android.Version;

import java.lang.reflect.Method;

public class ClassPathAnalyzer {

  private final ClassLoader classLoader;

  public ClassPathAnalyzer(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /**
   * Loads each name without initializing it (false), so presence is checked without running static
   * initializers. Returns false at the first missing class, and true when no names are given.
   */
  private boolean containsClasses(String... names) {
    try {
      for (String name : names) {
        Class.forName(name, false, classLoader);
      }
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public boolean containsCompuwareAgent() {
    // Finding either of the two legacy class names is enough to mark the class path as invalid.
    return containsClasses("com.compuware.android.app.Activity")
        || containsClasses("com.compuware.apm.uem.mobile.android.CompuwareUEM");
  }

  public boolean containsInstrumentationLibraries() {
    return containsClasses("com.dynatrace.android.callback.Callback");
  }

  String determineAgentVersion() {
    return determineVersion("com.dynatrace.android.agent.Version");
  }

  String determineReplayAgentVersion() {
    return determineVersion("com.dynatrace.android.internal.api.SessionReplayVersion");
  }

  private String determineVersion(String className) {
    try {
      // Initializes the class (true) because its static method is invoked next. Any failure, such
      // as a missing class, a missing method or a non-String result, collapses to null, which
      // verifyArtifactVersion reports as "missing".
      final Class<?> clazzVersion = Class.forName(className, true, classLoader);
      final Method method = clazzVersion.getDeclaredMethod("getFullVersion");

      return (String) method.invoke(null);
    } catch (Exception e) {
      return null;
    }
  }

  public void verifyClassPath(boolean isSessionReplay) {
    if (containsCompuwareAgent()) {
      throw new IllegalClassPathException("Invalid agent version detected");
    }

    // The SDK version is checked before the callback library, so a missing or mismatched SDK is
    // reported first.
    verifyArtifactVersion(determineAgentVersion(), "OneAgent SDK");
    if (!containsInstrumentationLibraries()) {
      throw new IllegalClassPathException("Instrumentation libraries are missing");
    }

    if (isSessionReplay) {
      verifyArtifactVersion(determineReplayAgentVersion(), "SessionReplay SDK");
    }
  }

  private void verifyArtifactVersion(String agentVersion, String artifactName) {
    if (agentVersion == null) {
      throw new IllegalClassPathException(artifactName + " missing");
    }
    // Exact string equality, so any difference between the two versions fails, including an extra
    // suffix.
    if (!Version.getFullVersion().equals(agentVersion)) {
      throw new IllegalClassPathException(
          artifactName
              + " version "
              + agentVersion
              + " does not match Dynatrace Android Gradle plugin version "
              + Version.getFullVersion());
    }
  }
}
