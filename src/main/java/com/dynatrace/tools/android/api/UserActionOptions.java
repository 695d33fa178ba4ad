package com.dynatrace.tools.android.api;

public interface UserActionOptions {

  /**
   * Collects information about user interactions like button clicks plus user action detection, see
   * {@link UserActionSensors} for further configuration.
   */
  boolean isEnabled();

  /**
   * You can enable user action detection and capturing for apps developed with the Jetpack Compose toolkit
   * by setting this property to true.
   */
  boolean isComposeEnabled();

  /**
   * Advanced configuration of the time period after which a user action is considered finished.
   *
   * @default 500
   * @minimum 100
   * @maximum 5000
   */
  int getTimeout();

  /**
   * Advanced configuration that sets a user action timeout to avoid keeping the user action open indefinitely.
   *
   * @default 60000
   * @minimum 100
   * @maximum 540000
   */
  int getMaxDuration();

  /**
   * If enabled, allows capturing of empty user actions (only for "Light Actions").
   */
  boolean isEmptyActions();

  /**
   * If this setting is enabled, the agent collects information about what has been clicked (from the
   * <code>resource-id</code> info), without any semantic information such as button text, label, tooltip.
   * Instead, each user action is added an <code>ua.name</code> prefix followed by the detected click class names.
   */
  boolean isNamePrivacy();

  /**
   * Shared sensor options have to be defined
   *
   * @see UserActionSensors
   */
  UserActionSensors getSensors();

}
