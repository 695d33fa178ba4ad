package com.dynatrace.tools.android.api;

/**
 * User action configuration options, by default all sensors are enabled.
 */
public interface UserActionSensors {

  /**
   * Automatically instrument onClick listeners also in derived forms like android:onClick=""
   * <br>
   * Dependency: none
   */
  boolean isClick();

  /**
   * Automatically instrument onItemClick listeners.
   * <br>
   * Dependency: none
   */
  boolean isItemClick();

  /**
   * Automatically instrument onItemSelect listeners.
   * <br>
   * Dependency: none
   */
  boolean isItemSelect();

  /**
   * Automatically instrument onMenuItemClick listeners, this is usually related to PopupMenu widgets.
   * <br>
   * Dependency: none
   */
  boolean isMenuClick();

  /**
   * Automatically instrument onPageChanged listeners, this is usually related to the ViewPager widget.
   * <br>
   * Dependency: none
   */
  boolean isPageChange();

  /**
   * Automatically instrument onRefresh listeners, this is usually related to SwipeRefreshLayout widget.
   * <br>
   * Dependency: none
   */
  boolean isRefresh();

  /**
   * Automatically instrument onOptionsItemSelected method from the Activity class.
   * <br>
   * Dependency: none
   */
  boolean isOptionSelect();

  /**
   * Automatically instrument Jetpack Compose clickable modifier. This sensor is relevant only
   * when Jetpack Compose support is enabled.
   */
  boolean isComposeClickable();

  /**
   * Automatically instrument Jetpack Compose swipeable modifier. This sensor is relevant only
   * when Jetpack Compose support is enabled.
   */
  boolean isComposeSwipeable();

  /**
   * Automatically instrument semantics(ComposeView.setContent) method. This sensor is relevant only
   * when Jetpack Compose support is enabled.
   */
  boolean isComposeSemantics();

  /**
   * Automatically instrument Jetpack Compose slider modifier. This sensor is relevant only
   * when Jetpack Compose support is enabled.
   */
  boolean isComposeSlider();

  /**
   * Automatically instrument Jetpack Compose pullrefresh modifier. This sensor is relevant only
   * when Jetpack Compose support is enabled.
   */
  boolean isComposePullRefresh();

  /**
   * Automatically instrument Jetpack Compose pager modifier. This sensor is relevant only
   * when Jetpack Compose support is enabled.
   */
  boolean isComposePager();

  /**
   * Whether any attribute has been activated.
   */
  default boolean hasActiveSensors() {
    // Only the classic sensors count here. The Compose sensors are checked separately by
    // hasComposeActiveSensors.
    return isClick() || isItemClick() || isItemSelect() || isMenuClick() || isPageChange() || isRefresh()
        || isOptionSelect();
  }

  /**
   * Whether any Jetpack Compose sensor has been activated.
   */
  default boolean hasComposeActiveSensors() {
    // Semantics is left out on purpose. If it is the only Compose sensor on, validation gives its
    // own error, since semantics needs another Compose sensor.
    return isComposeClickable() || isComposeSwipeable() || isComposeSlider() || isComposePullRefresh()
        || isComposePager();
  }
}
