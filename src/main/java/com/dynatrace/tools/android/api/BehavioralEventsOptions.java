package com.dynatrace.tools.android.api;

/**
 * Options for detecting behavioral events. Only rage tap detection is configurable here.
 */
public interface BehavioralEventsOptions {

  /**
   * Detect rage taps (when a user always clicks the same point on the screen).
   */
  boolean isDetectRageTaps();
}
