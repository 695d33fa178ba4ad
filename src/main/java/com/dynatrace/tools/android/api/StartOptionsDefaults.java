/*
 * Auto-start defaults to on while its ID and URLs default to null, so an enabled configuration
 * fails verification until applicationId and exactly one of beaconUrl or agentPath are set.
 */
package com.dynatrace.tools.android.api;

public final class StartOptionsDefaults {

  public static final boolean ENABLED = true;

  public static final String APPLICATION_ID = null;

  public static final String BEACON_URL = null;

  public static final String AGENT_PATH = null;

  private StartOptionsDefaults() {}
}
