/*
 * Holds three on/off switches, one per HTTP library sensor, each set through a DSL-style method
 * and read through an api interface getter. The no-argument constructor turns all three on. The
 * copy constructor takes another instance's flags and gives an independent copy, which
 * WebRequestOptions uses when copying its own settings. Equality and hash compare all three flags,
 * so two instances with the same switches count as equal.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class WebRequestSensors implements Serializable, com.dynatrace.tools.android.api.WebRequestSensors {

  private boolean okHttp;
  private boolean httpUrlConnection;
  private boolean httpClient;

  public WebRequestSensors() {
    this(true, true, true);
  }

  /**
   * The source's fields are read directly, so a null argument throws NullPointerException.
   */
  public WebRequestSensors(WebRequestSensors sensors) {
    this(sensors.okHttp, sensors.httpUrlConnection, sensors.httpClient);
  }

  public WebRequestSensors(boolean okHttp, boolean httpUrlConnection, boolean httpClient) {
    this.okHttp = okHttp;
    this.httpUrlConnection = httpUrlConnection;
    this.httpClient = httpClient;
  }

  public void okHttp(boolean okHttp) {
    this.okHttp = okHttp;
  }

  public void httpUrlConnection(boolean httpUrlConnection) {
    this.httpUrlConnection = httpUrlConnection;
  }

  public void httpClient(boolean httpClient) {
    this.httpClient = httpClient;
  }

  @Override
  public boolean isOkHttp() {
    return okHttp;
  }

  @Override
  public boolean isHttpUrlConnection() {
    return httpUrlConnection;
  }

  @Override
  public boolean isHttpClient() {
    return httpClient;
  }

  @Override
  public int hashCode() {
    return Objects.hash(okHttp, httpUrlConnection, httpClient);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Only instances of this dsl class can match, so another implementation of the api interface
    // gives false even with the same flag values.
    if (!(obj instanceof WebRequestSensors)) {
      return false;
    }
    WebRequestSensors other = (WebRequestSensors) obj;
    return okHttp == other.okHttp
        && httpUrlConnection == other.httpUrlConnection
        && httpClient == other.httpClient;
  }

  @Override
  public String toString() {
    return "WebRequestSensors{"
        + "okHttp="
        + okHttp
        + ", httpUrlConnection="
        + httpUrlConnection
        + ", httpClient="
        + httpClient
        + '}';
  }
}
