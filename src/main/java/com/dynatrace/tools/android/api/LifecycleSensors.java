package com.dynatrace.tools.android.api;

/**
 * Lifecycle sensor configuration options, by default the application and activity sensors are enabled.
 */
public interface LifecycleSensors {

  /**
   * Collect application lifecycle information like: onCreate, onStart etc.
   * <br>
   * Dependency: none
   */
  boolean isApplication();

  /**
   * Collect activity lifecycle information like: onCreate, onStart etc.
   * <br>
   * Dependency: none
   */
  boolean isActivity();

  /**
   * Collect fragment lifecycle information like: onCreate, onStart etc.
   * <br>
   * Dependency: none
   */
  boolean isFragment();

  /**
   * Whether any attribute has been activated.
   */
  default boolean hasActiveSensors() {
    // When lifecycle monitoring is enabled, a false result here makes validation fail.
    return isApplication() || isActivity() || isFragment();
  }

}
