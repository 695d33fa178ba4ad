package com.dynatrace.tools.android.api;

/**
 * Options for lifecycle monitoring. When enabled, VerificationUtil requires at least one active
 * sensor.
 */
public interface LifecycleOptions {

  /**
   * Collects lifecycle information regarding app startup, see {@link LifecycleSensors} for further configuration.<br>
   * <b>Attention!</b> At least one sensor has to be enabled before activating this option.
   */
  boolean isEnabled();

  /**
   * If lifecycle monitoring is enabled, shared sensor options have to be defined
   *
   * @see LifecycleSensors
   */
  LifecycleSensors getSensors();

}
