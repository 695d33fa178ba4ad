/*
 * All three HTTP client sensors default to on, so hasActiveSensors is true unless each one is
 * switched off.
 */
package com.dynatrace.tools.android.api;

public final class WebRequestSensorsDefaults {

  public static final boolean OK_HTTP = true;

  public static final boolean HTTP_URL_CONNECTION = true;

  public static final boolean HTTP_CLIENT = true;

  private WebRequestSensorsDefaults() {}
}
