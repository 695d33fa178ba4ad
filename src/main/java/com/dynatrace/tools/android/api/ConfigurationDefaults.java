/*
 * Default values for the top-level switches: instrumentation and crash reporting are on, while
 * location monitoring and user opt-in are off.
 */
package com.dynatrace.tools.android.api;

public final class ConfigurationDefaults {

  public static final boolean ENABLED = true;

  public static final boolean CRASH_REPORTING = true;

  public static final boolean LOCATION_MONITORING = false;

  public static final boolean USER_OPT_IN = false;

  private ConfigurationDefaults() {}
}
