package com.dynatrace.tools.android.api;

/**
 * <p>
 * Dynatrace Android agent post-processing configuration based on the 'adk.properties' or the
 * defined configuration block within the dynatrace gradle plugin.
 * </p>
 */
public interface Configuration {

  /**
   * Enable/Disable agent instrumentation globally.
   */
  boolean isEnabled();

  /**
   * Agent startup options.
   */
  StartOptions getAutoStart();

  /**
   * User action monitoring options.
   */
  UserActionOptions getUserActions();

  /**
   * Session Replay options.
   */
  SessionReplayOptions getSessionReplay();

  /**
   * Web request monitoring options.
   */
  WebRequestOptions getWebRequests();

  /**
   * Monitoring options for hybrid WebViews.
   */
  HybridOptions getHybridWebView();

  /**
   * Crash Reporting.
   */
  boolean isCrashReporting();

  /**
   * Lifecycle information regarding app startup options.
   */
  LifecycleOptions getLifecycle();

  /**
   * Location monitoring options.
   */
  boolean isLocationMonitoring();

  /**
   * Disallow beacon transfer to Dynatrace server until the explicit user permission.
   */
  boolean isUserOptIn();

  /**
   * Configuration of code sections which the agent should not instrument.
   */
  ExcludeOptions getExclude();

  /**
   * General agent behavior options.
   */
  AgentBehaviorOptions getAgentBehavior();

  /**
   * Configuration of behavioral event detection
   */
  BehavioralEventsOptions getBehavioralEvents();

  /**
   * Dynatrace Android agent debug and testing options.
   */
  DebugOptions getDebug();

}
