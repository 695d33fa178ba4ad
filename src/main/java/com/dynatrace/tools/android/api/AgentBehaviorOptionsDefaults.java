/*
 * Holds the default for startup load balancing, which is off.
 */
package com.dynatrace.tools.android.api;

public final class AgentBehaviorOptionsDefaults {
  public static final boolean STARTUP_LOAD_BALANCING = false;

  private AgentBehaviorOptionsDefaults() {}
}
