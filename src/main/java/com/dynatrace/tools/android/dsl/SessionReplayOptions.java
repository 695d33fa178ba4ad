/*
 * Mutable, serializable holder of a single on/off switch for session replay, exposed through the
 * public API interface of the same name.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.tools.android.api.SessionReplayOptionsDefaults;

import java.io.Serializable;
import java.util.Objects;

/**
 * Session Replay is off by default; call enabled(true) to turn it on.
 */
public class SessionReplayOptions
    implements Serializable, com.dynatrace.tools.android.api.SessionReplayOptions {

  private boolean enabled;

  public SessionReplayOptions() {
    // The default value comes from the shared defaults constant rather than a literal here.
    this(SessionReplayOptionsDefaults.ENABLED);
  }

  /**
   * Package-private copy constructor; copying the boolean gives an independent instance.
   */
  SessionReplayOptions(SessionReplayOptions source) {
    this(source.enabled);
  }

  SessionReplayOptions(boolean enabled) {
    this.enabled = enabled;
  }

  public void enabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public int hashCode() {
    return Objects.hash(enabled);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    // Equality looks only at the flag and at this dsl class, not at other implementations of the
    // API interface.
    if (!(other instanceof SessionReplayOptions)) {
      return false;
    }

    SessionReplayOptions that = (SessionReplayOptions) other;
    return enabled == that.enabled;
  }

  @Override
  public String toString() {
    return "SessionReplayOptions{" + "enabled=" + enabled + '}';
  }
}
