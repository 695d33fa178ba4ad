/*
 * Mutable DSL holder for lifecycle monitoring: an enabled flag, on by default, and a nested
 * LifecycleSensors block. The public constructor creates the sensors through the Instantiator. The
 * copy constructor copies them with LifecycleSensors' own copy constructor, so the nested block is
 * not shared. Equality and hashCode include the sensors and so depend on LifecycleSensors' equals
 * and hashCode.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class LifecycleOptions
    implements Serializable, com.dynatrace.tools.android.api.LifecycleOptions {

  private boolean enabled;
  private LifecycleSensors sensors;

  public LifecycleOptions(Instantiator instantiator) {
    this(true, instantiator.newInstance(LifecycleSensors.class));
  }

  LifecycleOptions(LifecycleOptions source) {
    this(source.enabled, new LifecycleSensors(source.sensors));
  }

  LifecycleOptions(boolean enabled, LifecycleSensors sensors) {
    this.enabled = enabled;
    this.sensors = sensors;
  }

  public void enabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void sensors(Action<? super LifecycleSensors> action) {
    // Configures the existing sensors object in place rather than replacing it, so earlier
    // settings remain unless the action overrides them.
    action.execute(sensors);
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public LifecycleSensors getSensors() {
    return sensors;
  }

  @Override
  public int hashCode() {
    return Objects.hash(enabled, sensors);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof LifecycleOptions)) {
      return false;
    }

    LifecycleOptions that = (LifecycleOptions) other;
    return enabled == that.enabled && Objects.equals(sensors, that.sensors);
  }

  @Override
  public String toString() {
    return "LifecycleOptions{" + "enabled=" + enabled + ", sensors=" + sensors + '}';
  }
}
