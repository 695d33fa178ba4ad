package com.dynatrace.tools.android.api;

/**
 * Options for agent behavior at startup. VerificationUtil rejects startup load balancing when
 * auto-start has no beacon URL.
 */
public interface AgentBehaviorOptions {

  /**
   * Load balancing between multiple beacon servers during agent startup. This setting is not available for AppMon.
   */
  boolean isStartupLoadBalancing();
}
