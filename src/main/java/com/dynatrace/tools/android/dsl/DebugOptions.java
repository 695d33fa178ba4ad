/*
 * Mutable DSL holder for four debug flags. Certificate validation is on by default; agent logging,
 * byte-code verification and fail-on-warnings are off. Three of the four setter and getter pairs
 * are deprecated but still store and return their values. All four flags take part in the copy
 * constructor, equals, hashCode and toString.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class DebugOptions implements Serializable, com.dynatrace.tools.android.api.DebugOptions {
  private boolean certificateValidation;

  private boolean agentLogging;
  private boolean byteCodeVerification;
  private boolean failOnWarnings;

  public DebugOptions() {
    // The argument order follows the four-argument constructor: certificateValidation,
    // agentLogging, byteCodeVerification, failOnWarnings. Swapping positions would silently change
    // the defaults.
    this(true, false, false, false);
  }

  /**
   * Copies each primitive flag, so later changes to the copy leave the source untouched.
   */
  DebugOptions(DebugOptions source) {
    this(
        source.certificateValidation,
        source.agentLogging,
        source.byteCodeVerification,
        source.failOnWarnings);
  }

  DebugOptions(
      boolean certificateValidation,
      boolean agentLogging,
      boolean byteCodeVerification,
      boolean failOnWarnings) {
    this.certificateValidation = certificateValidation;
    this.agentLogging = agentLogging;
    this.byteCodeVerification = byteCodeVerification;
    this.failOnWarnings = failOnWarnings;
  }

  /**
   * Deprecated setters still write the field, so build scripts that call them keep affecting the
   * value.
   */
  @Deprecated
  public void certificateValidation(boolean certificateValidation) {
    this.certificateValidation = certificateValidation;
  }

  public void agentLogging(boolean agentLogging) {
    this.agentLogging = agentLogging;
  }

  @Deprecated
  public void byteCodeVerification(boolean byteCodeVerification) {
    this.byteCodeVerification = byteCodeVerification;
  }

  @Deprecated
  public void failOnWarnings(boolean failOnWarnings) {
    this.failOnWarnings = failOnWarnings;
  }

  @Override
  @Deprecated
  public boolean isCertificateValidation() {
    return certificateValidation;
  }

  @Override
  public boolean isAgentLogging() {
    return agentLogging;
  }

  @Override
  @Deprecated
  public boolean isByteCodeVerification() {
    return byteCodeVerification;
  }

  @Override
  @Deprecated
  public boolean isFailOnWarnings() {
    return failOnWarnings;
  }

  @Override
  public int hashCode() {
    // When adding a flag, also add it to equals, toString and both constructors, or copies and
    // comparisons will disagree.
    return Objects.hash(certificateValidation, agentLogging, byteCodeVerification, failOnWarnings);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof DebugOptions)) {
      return false;
    }

    DebugOptions that = (DebugOptions) other;
    return certificateValidation == that.certificateValidation
        && agentLogging == that.agentLogging
        && byteCodeVerification == that.byteCodeVerification
        && failOnWarnings == that.failOnWarnings;
  }

  @Override
  public String toString() {
    return "DebugOptions{"
        + "certificateValidation="
        + certificateValidation
        + ", agentLogging="
        + agentLogging
        + ", byteCodeVerification="
        + byteCodeVerification
        + ", failOnWarnings="
        + failOnWarnings
        + '}';
  }
}
