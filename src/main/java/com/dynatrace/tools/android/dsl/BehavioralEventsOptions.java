/*
 * Mutable DSL holder for rage tap detection, which is on by default. It has a copy constructor for
 * duplication and value-based equality on its single flag.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class BehavioralEventsOptions
    implements Serializable, com.dynatrace.tools.android.api.BehavioralEventsOptions {

  private boolean rageTapDetection;

  public BehavioralEventsOptions() {
    // Detection stays on unless the build script calls detectRageTaps(false).
    this(true);
  }

  BehavioralEventsOptions(BehavioralEventsOptions source) {
    this(source.rageTapDetection);
  }

  BehavioralEventsOptions(boolean rageTapDetection) {
    this.rageTapDetection = rageTapDetection;
  }

  /**
   * The DSL method name differs from the field, while toString reports the field name.
   */
  public void detectRageTaps(boolean rageTapDetection) {
    this.rageTapDetection = rageTapDetection;
  }

  @Override
  public boolean isDetectRageTaps() {
    return rageTapDetection;
  }

  @Override
  public int hashCode() {
    return Objects.hash(rageTapDetection);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof BehavioralEventsOptions)) {
      return false;
    }

    BehavioralEventsOptions that = (BehavioralEventsOptions) other;
    return rageTapDetection == that.rageTapDetection;
  }

  @Override
  public String toString() {
    return "BehavioralEventsOptions{" + "rageTapDetection=" + rageTapDetection + '}';
  }
}
