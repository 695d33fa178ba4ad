package com.dynatrace.tools.android.api;

/**
 * <p>
 * Auto-start definitions to initialize the agent with basic options during the static context of the application
 * initialization.
 * <p>
 *
 * <p>
 * Dependency rules: the agentPath property for AppMon and the beaconUrl property for the SaaS solution are
 * mutually exclusive.
 * <p>
 */
public interface StartOptions {

  /**
   * Enable auto-start of the agent, other properties are then needed to configure the startup process.
   * If this is disabled the default auto-start code is not added into the application and the startup
   * parameters must be defined via the configuration builder in the Dynatrace.startup method.
   */
  boolean isEnabled();

  /**
   * ID of the application (required). The application ID will be used to declare the type of application within
   * Dynatrace.
   */
  String getApplicationId();

  /**
   * URL of the beacon (required unless 'agentPath' is used).
   */
  String getBeaconUrl();

  /**
   * Monitoring URL of the AppMon server (required unless 'beaconUrl' is used).
   */
  String getAgentPath();

}
