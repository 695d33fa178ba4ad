package com.dynatrace.tools.android.api;

/**
 * Web request configuration options, by default all sensors are enabled.
 */
public interface WebRequestSensors {

  /**
   * Automatically instruments requests for the OkHttp library.
   * <br>
   * Dependency: none
   */
  boolean isOkHttp();

  /**
   * Automatically instruments requests for the java.net.HttpURLConnection.
   * <br>
   * Dependency: none
   */
  boolean isHttpUrlConnection();

  /**
   * Automatically instruments requests for the Apache HttpClient.
   * <br>
   * Dependency: none
   */
  boolean isHttpClient();

  /**
   * Whether any attribute has been activated.
   */
  default boolean hasActiveSensors() {
    // When web request monitoring is enabled, a false result here makes validation fail.
    return isOkHttp() || isHttpUrlConnection() || isHttpClient();
  }

}
