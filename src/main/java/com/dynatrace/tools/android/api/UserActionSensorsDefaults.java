/*
 * Every sensor defaults to on, so with default settings hasActiveSensors and
 * hasComposeActiveSensors are both true and the sensor checks for user actions and Compose support
 * pass.
 */
package com.dynatrace.tools.android.api;

public final class UserActionSensorsDefaults {

  public static final boolean ON_CLICK_LISTENER = true;

  public static final boolean ON_ITEM_CLICK_LISTENER = true;

  public static final boolean ON_ITEM_SELECTED_LISTENER = true;

  public static final boolean ON_MENU_ITEM_CLICK_LISTENER = true;

  public static final boolean ON_PAGE_CHANGE_LISTENER = true;

  public static final boolean ON_REFRESH_LISTENER = true;

  public static final boolean ON_OPTIONS_ITEM_SELECTED = true;

  public static final boolean ON_COMPOSE_CLICKABLE = true;

  public static final boolean ON_COMPOSE_SWIPEABLE = true;

  /**
   * Semantics is not counted by hasComposeActiveSensors, so when it is the only Compose sensor
   * left on and Compose is enabled, verification still fails, with a message of its own.
   */
  public static final boolean ON_COMPOSE_SEMANTICS = true;

  public static final boolean ON_COMPOSE_SLIDER = true;

  public static final boolean ON_COMPOSE_REFRESH = true;

  public static final boolean ON_COMPOSE_PAGER = true;

  private UserActionSensorsDefaults() {}
}
