package com.dynatrace.tools.android.api;

/**
 * Options for web request monitoring. When enabled, VerificationUtil requires at least one active
 * sensor.
 */
public interface WebRequestOptions {

  /**
   * Collects information about outgoing requests done by the instrumented application, see
   * {@link WebRequestSensors} for further configuration.<br>
   * <b>Attention!</b> At least one sensor has to be enabled before you can activate this option.
   */
  boolean isEnabled();

  /**
   * Shared sensor options have to be defined.
   *
   * @see WebRequestSensors
   */
  WebRequestSensors getSensors();

}
