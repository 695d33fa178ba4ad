/*
 * Each filter part defaults to the regex wildcard, and VerificationUtil rejects a filter whose
 * three parts all equal these defaults.
 */
package com.dynatrace.tools.android.api;

public final class ExcludeFilterOptionsDefaults {

  public static final String WILDCARD = ".*";

  public static final String CLASS_NAME = WILDCARD;

  public static final String METHOD_NAME = WILDCARD;

  public static final String METHOD_DESCRIPTION = WILDCARD;

  private ExcludeFilterOptionsDefaults() {}
}
