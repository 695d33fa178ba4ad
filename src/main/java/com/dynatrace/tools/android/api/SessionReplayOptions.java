package com.dynatrace.tools.android.api;

/**
 * Options for Session Replay. VerificationUtil rejects an enabled Session Replay unless userOptIn
 * is set.
 */
public interface SessionReplayOptions {
  /**
   * Enables Session Replay. The property 'userOptIn' must be enabled when Session Replay is used.
   */
  boolean isEnabled();
}
