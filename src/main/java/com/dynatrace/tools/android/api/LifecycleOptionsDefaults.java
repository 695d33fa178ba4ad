/*
 * Lifecycle monitoring defaults to on, so verification then requires at least one active lifecycle
 * sensor.
 */
package com.dynatrace.tools.android.api;

public final class LifecycleOptionsDefaults {

  public static final boolean ENABLED = true;

  private LifecycleOptionsDefaults() {}
}
