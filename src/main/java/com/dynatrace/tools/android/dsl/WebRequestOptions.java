/*
 * Holds the web request settings as a mutable, serializable object made of an enabled flag and a
 * nested WebRequestSensors. DSL-style methods set these values, and the api interface getters read
 * them back. The public constructor starts enabled, with sensors created by Gradle's Instantiator.
 * The package copy constructor builds its own sensors copy, so later changes to the copy leave the
 * source untouched. Equality, hash and text form all use both fields.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class WebRequestOptions implements Serializable, com.dynatrace.tools.android.api.WebRequestOptions {

  private boolean enabled;
  private WebRequestSensors sensors;

  public WebRequestOptions(Instantiator instantiator) {
    this(true, instantiator.newInstance(WebRequestSensors.class));
  }

  WebRequestOptions(WebRequestOptions options) {
    this(options.enabled, new WebRequestSensors(options.sensors));
  }

  WebRequestOptions(boolean enabled, WebRequestSensors sensors) {
    this.enabled = enabled;
    this.sensors = sensors;
  }

  public void enabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * The action receives the live sensors object, so its changes apply to these options directly.
   */
  public void sensors(Action<? super WebRequestSensors> action) {
    action.execute(sensors);
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public WebRequestSensors getSensors() {
    return sensors;
  }

  @Override
  public int hashCode() {
    return Objects.hash(enabled, sensors);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // The check is against this dsl class, so an object that only implements the api interface is
    // never equal.
    if (!(obj instanceof WebRequestOptions)) {
      return false;
    }
    WebRequestOptions other = (WebRequestOptions) obj;
    return enabled == other.enabled && Objects.equals(sensors, other.sensors);
  }

  @Override
  public String toString() {
    return "WebRequestOptions{"
        + "enabled="
        + enabled
        + ", sensors="
        + sensors
        + '}';
  }
}
