/*
 * Web request monitoring defaults to on, which requires at least one active sensor.
 */
package com.dynatrace.tools.android.api;

public final class WebRequestOptionsDefaults {

  public static final boolean ENABLED = true;

  private WebRequestOptionsDefaults() {}
}
