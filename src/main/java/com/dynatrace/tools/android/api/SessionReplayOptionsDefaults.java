/*
 * Session replay defaults to off, which keeps the user opt-in rule in VerificationUtil from
 * applying.
 */
package com.dynatrace.tools.android.api;

public final class SessionReplayOptionsDefaults {
  public static final boolean ENABLED = false;

  private SessionReplayOptionsDefaults() {}
}
