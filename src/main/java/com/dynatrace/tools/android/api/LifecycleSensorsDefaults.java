/*
 * Application and activity sensors default to on and fragment to off, so hasActiveSensors is true
 * by default.
 */
package com.dynatrace.tools.android.api;

public final class LifecycleSensorsDefaults {

  public static final boolean APPLICATION = true;

  public static final boolean ACTIVITY = true;

  public static final boolean FRAGMENT = false;

  private LifecycleSensorsDefaults() {}
}
