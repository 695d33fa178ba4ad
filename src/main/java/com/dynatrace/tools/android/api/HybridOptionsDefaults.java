/*
 * Hybrid web content monitoring stays off unless it is explicitly switched on.
 */
package com.dynatrace.tools.android.api;

public final class HybridOptionsDefaults {

  public static final boolean ENABLED = false;

  private HybridOptionsDefaults() {}
}
