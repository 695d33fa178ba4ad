/*
 * Defaults for user action monitoring: TIMEOUT 500 and MAX_DURATION 60000 lie inside the 100 to
 * 5000 and 100 to 540000 ranges that VerificationUtil enforces, and maxDuration is not below
 * timeout.
 */
package com.dynatrace.tools.android.api;

public final class UserActionOptionsDefaults {

  public static final boolean ENABLED = true;

  public static final boolean COMPOSE_ENABLED = false;

  public static final int TIMEOUT = 500;

  public static final int MAX_DURATION = 60000;

  public static final boolean EMPTY_ACTIONS = true;

  public static final boolean NAME_PRIVACY = false;

  private UserActionOptionsDefaults() {}
}
