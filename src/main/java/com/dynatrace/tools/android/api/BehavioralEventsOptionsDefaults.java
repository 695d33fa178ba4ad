/*
 * Rage tap detection is enabled unless the configuration switches it off.
 */
package com.dynatrace.tools.android.api;

public final class BehavioralEventsOptionsDefaults {

  public static final boolean RAGE_TAP_DETECTION = true;

  private BehavioralEventsOptionsDefaults() {}
}
