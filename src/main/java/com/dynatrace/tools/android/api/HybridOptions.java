package com.dynatrace.tools.android.api;

import java.util.List;

/**
 * Options for monitoring hybrid WebViews. Nothing in VerificationUtil checks them.
 */
public interface HybridOptions {

  /**
   * Dynatrace agent can instrument web content inside of mobile apps, but requires configuration of allowed domains.
   */
  boolean isEnabled();

  /**
   * Domain-filter for the web part of hybrid apps.
   * This property is only present for a compatibility of older configurations and
   * should be replaced by 'httpsDomains'.
   */
  List<String> getDomains();

  /**
   * Domain tail-filter for the web part of hybrid apps for the HTTPS protocol.
   */
  List<String> getHttpsDomains();
}
