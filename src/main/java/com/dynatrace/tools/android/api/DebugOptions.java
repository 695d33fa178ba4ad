package com.dynatrace.tools.android.api;

/**
 * Debug options. The two deprecated flags are still read, but VerificationUtil only logs a warning
 * when they are set.
 */
public interface DebugOptions {

  /**
   * Validate the certificates of the Dynatrace servers. Only disable this for testing purposes, you should
   * always use a server with valid certificates.
   */
  boolean isCertificateValidation();

  /**
   * Output agent logging information on the command line. This is only intended for advanced troubleshooting and
   * debugging
   */
  boolean isAgentLogging();

  /**
   * Verify all bytecode transformations by the Dynatrace Android agent.
   *
   * Since version 8.245 this property is deactivated and it will be removed in the next major version.
   *
   * @deprecated as of agent version 8.245
   */
  @Deprecated
  boolean isByteCodeVerification();

  /**
   * If this option is switched on, the build will fail if any warnings or errors are detected in the byte code
   * processing step of the Gradle plugin.
   *
   * Since version 8.249 this property is deactivated and it will be removed in the next major version.
   *
   * @deprecated as of agent version 8.249
   */
  @Deprecated
  boolean isFailOnWarnings();
}
