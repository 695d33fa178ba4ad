/*
 * Validates a variant's Configuration, throwing IllegalArgumentException at the first rule that
 * fails and logging warnings for deprecated debug flags. verifyVariantConfiguration is the only
 * public entry point: it checks the option groups in a fixed order (session replay, auto-start,
 * user actions, web requests, lifecycle, exclusions, agent behavior, debug) and hands single-field
 * checks to private helpers. Every error message begins with the caller-supplied errorMsgPrefix. A
 * configuration whose isEnabled is false skips all checks.
 */
package com.dynatrace.tools.android.api;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VerificationUtil {

  /**
   * Used only for the deprecation warnings at the end of verification.
   */
  private static final Logger logger = LoggerFactory.getLogger("VerificationUtil");

  private VerificationUtil() {}

  /**
   * Rejects null and blank values; a value made only of spaces is blank after trim().
   */
  private static void verifyStringValue(String value, String errorMsgPrefix, String propertyValue) {
    if ((value == null) || (value.trim().isEmpty())) {
      throw new IllegalArgumentException(errorMsgPrefix + "Invalid value for property '" + propertyValue + "'");
    }
  }

  /**
   * Same blank check as verifyStringValue, but the message names the filter's zero-based position
   * in the filters list, e.g. index 2 for the third filter.
   */
  private static void verifyFilterStringValue(String value, String errorMsgPrefix, String propertyValue,
      int index) {
    if ((value == null) || (value.trim().isEmpty())) {
      throw new IllegalArgumentException(errorMsgPrefix + "The exclusion filter at index " + index
          + " has an invalid value for property '" + propertyValue + "'");
    }
  }

  /**
   * Requires a non-null, non-empty list whose elements are all non-blank; unlike
   * verifyOptionalStringValues, an empty list fails here.
   */
  private static void verifyStringValues(List<String> values, String errorMsgPrefix, String propertyValue) {
    if (values == null) {
      throw new IllegalArgumentException(errorMsgPrefix + "Invalid value for property '" + propertyValue + "'");
    }
    if (values.size() == 0) {
      throw new IllegalArgumentException(errorMsgPrefix + "Empty collection for property '" + propertyValue + "'");
    }

    verifyListContent(values, errorMsgPrefix, propertyValue);
  }

  /**
   * Accepts an empty list but still rejects null and any blank element.
   */
  private static void verifyOptionalStringValues(List<String> values, String errorMsgPrefix,
      String propertyValue) {
    if (values == null) {
      throw new IllegalArgumentException(errorMsgPrefix + "Invalid value for property '" + propertyValue + "'");
    }

    verifyListContent(values, errorMsgPrefix, propertyValue);
  }

  /**
   * Stops at the first null or blank element; the message names the property but not the element's
   * position.
   */
  private static void verifyListContent(List<String> values, String errorMsgPrefix, String propertyValue) {
    for (String value : values) {
      if ((value == null) || (value.trim().isEmpty())) {
        throw new IllegalArgumentException(errorMsgPrefix + "Property '" + propertyValue
            + "' contains an invalid value");
      }
    }
  }

  /**
   * Both bounds are inclusive: with 100 and 5000, the values 100 and 5000 pass, while 99 fails
   * with the "below" message and 5001 with the "above" message.
   */
  private static void verifyIntValue(int value, String errorMsgPrefix, String propertyValue,
      int lowerBorder, int upperBorder) {
    if (value < lowerBorder) {
      throw new IllegalArgumentException(errorMsgPrefix + "For property '" + propertyValue
          + "' values below " + lowerBorder + " are not accepted");
    } else if (value > upperBorder) {
      throw new IllegalArgumentException(errorMsgPrefix + "For property '" + propertyValue
          + "' values above " + upperBorder + " are not accepted");
    }
  }

  /**
   * Requires non-blank text that java.net.URL can parse, using http or https, with no query and no
   * fragment; when mustHavePath is true the path must also be non-empty.
   */
  private static void verifyUrlValue(String value, String errorMsgPrefix, String propertyValue,
      boolean mustHavePath) {
    verifyStringValue(value, errorMsgPrefix, propertyValue);
    try {
      URL url = new URL(value);
      boolean isHttpProtocol =
          (url.getProtocol().equals("https")) || (url.getProtocol().equals("http"));
      // URL.getPath() returns an empty string when nothing follows the host, so a host-only URL
      // fails when mustHavePath is true and passes otherwise.
      boolean validPath = !(mustHavePath && url.getPath().length() <= 0);
      boolean hasNoQueryAndNoRefParts = (url.getQuery() == null) && (url.getRef() == null);
      if (isHttpProtocol && validPath && hasNoQueryAndNoRefParts) {
        return; // ok, everything is fine
      }

      throw new IllegalArgumentException(errorMsgPrefix + "Invalid URL value for property '"
          + propertyValue + "'");
    } catch (MalformedURLException e) {
      // A parse failure such as an unknown protocol produces the same message as a rule failure,
      // with the original exception kept as the cause.
      throw new IllegalArgumentException(errorMsgPrefix + "Invalid URL value for property '"
          + propertyValue + "'", e);
    }
  }

  /**
   * Compares with equals(), so null parts must already be rejected; verifyVariantConfiguration
   * runs verifyFilterStringValue on all three parts before calling this.
   */
  private static void verifyFilterNotEmpty(ExcludeFilterOptions filter, int index,
      String errorMsgPrefix) {

    if (filter.getClassName().equals(ExcludeFilterOptionsDefaults.CLASS_NAME)
        && filter.getMethodName().equals(ExcludeFilterOptionsDefaults.METHOD_NAME)
        && filter.getMethodDescription().equals(ExcludeFilterOptionsDefaults.METHOD_DESCRIPTION)) {
      throw new IllegalArgumentException(errorMsgPrefix + "The exclusion filter at index " + index
          + " has not defined any valid filter rules");
    }
  }

  /**
   * Throws on the first violation, so a configuration with several problems reports only the
   * earliest one in this order.
   */
  public static void verifyVariantConfiguration(String errorMsgPrefix, Configuration configuration) {

    if (!configuration.isEnabled()) {
      return;
    }

    // sessionReplay
    SessionReplayOptions sessionReplay = configuration.getSessionReplay();
    // With replay on and opt-in off, this throws no matter what the other settings are.
    if (sessionReplay.isEnabled() && !configuration.isUserOptIn()) {
      throw new IllegalArgumentException(errorMsgPrefix
          + "Property 'userOptIn' must be enabled when Session Replay is used");
    }

    // autoStart
    StartOptions autoStartOptions = configuration.getAutoStart();
    if (!autoStartOptions.isEnabled()) {
      // With auto-start off, setting any of the three start properties is an error; they must stay
      // null.
      if (autoStartOptions.getApplicationId() != null || autoStartOptions.getBeaconUrl() != null
          || autoStartOptions.getAgentPath() != null) {
        throw new IllegalArgumentException(errorMsgPrefix
            + "The agent startup parameters must be defined via the configuration builder in the Dynatrace.startup method");
      }
    } else {
      verifyStringValue(autoStartOptions.getApplicationId(), errorMsgPrefix, "applicationId");

      // verify exactly 1 monitor url properties contain values
      boolean hasOnlyOneMonitorPathValue =
          autoStartOptions.getBeaconUrl() != null ^ autoStartOptions.getAgentPath() != null;
      // XOR is true only when exactly one of the two is non-null, so both set or both null fail
      // here.
      if (!hasOnlyOneMonitorPathValue) {
        throw new IllegalArgumentException(errorMsgPrefix
            + "You have to use either the property 'beaconUrl' or 'agentPath'");
      }

      // verify url values
      if (autoStartOptions.getBeaconUrl() != null) {
        // beaconUrl must carry a path, while agentPath may be host-only.
        verifyUrlValue(autoStartOptions.getBeaconUrl(), errorMsgPrefix, "beaconUrl", true);
      } else {
        verifyUrlValue(autoStartOptions.getAgentPath(), errorMsgPrefix, "agentPath", false);
      }
    }

    // usrAct
    UserActionOptions userActionOptions = configuration.getUserActions();
    if (userActionOptions.isEnabled()) {
      UserActionSensors sensors = userActionOptions.getSensors();
      // Only the classic listener sensors count here; Compose sensors alone do not satisfy this
      // check.
      if (!sensors.hasActiveSensors()) {
        throw new IllegalArgumentException(errorMsgPrefix
            + "User action monitoring is enabled but all sensors are deactivated");
      }
      // Bounds match the documented ranges; e.g. the defaults, timeout 500 and maxDuration 60000,
      // both pass.
      verifyIntValue(userActionOptions.getTimeout(), errorMsgPrefix, "timeout",
          100, 5000);
      verifyIntValue(userActionOptions.getMaxDuration(), errorMsgPrefix, "maxDuration",
          100, 540000);
      // Equal values pass; only maxDuration strictly below timeout throws, e.g. timeout 5000 with
      // maxDuration 4000.
      if (userActionOptions.getMaxDuration() < userActionOptions.getTimeout()) {
        throw new IllegalArgumentException(errorMsgPrefix
            + "Property 'maxDuration' must be greater than the property 'timeout'");
      }

      // Checked only when Compose support is on; the inner branch picks the message depending on
      // whether the semantics sensor is the one left enabled.
      if (userActionOptions.isComposeEnabled()
          && !userActionOptions.getSensors().hasComposeActiveSensors()) {
        if (userActionOptions.getSensors().isComposeSemantics()) {
          throw new IllegalArgumentException(errorMsgPrefix
              + "To use semantics information at least one sensor should be enabled");
        } else {
          throw new IllegalArgumentException(errorMsgPrefix
              + "User action monitoring for Jetpack Compose is enabled but all Jetpack Compose sensors are deactivated");
        }
      }
    }

    // webReq
    WebRequestOptions webRequestOptions = configuration.getWebRequests();
    if (webRequestOptions.isEnabled()) {
      WebRequestSensors sensors = webRequestOptions.getSensors();
      // Fails only when the OkHttp, HttpURLConnection and HttpClient sensors are all off.
      if (!sensors.hasActiveSensors()) {
        throw new IllegalArgumentException(errorMsgPrefix
            + "Web request monitoring is enabled but all sensors are deactivated");
      }
    }

    // lifeCycle
    LifecycleOptions lifecycleOptions = configuration.getLifecycle();
    if (lifecycleOptions.isEnabled()) {
      LifecycleSensors sensors = lifecycleOptions.getSensors();
      // Fails only when the application, activity and fragment sensors are all off.
      if (!sensors.hasActiveSensors()) {
        throw new IllegalArgumentException(errorMsgPrefix
            + "Lifecycle monitoring is enabled but all sensors are deactivated");
      }
    }

    // check exclude options, all fine as long as it is not null
    ExcludeOptions excludeOptions = configuration.getExclude();
    // The legacy lists may be empty, but each entry must be non-blank.
    verifyOptionalStringValues(excludeOptions.getPackages(), errorMsgPrefix, "packages");
    verifyOptionalStringValues(excludeOptions.getClasses(), errorMsgPrefix, "classes");
    verifyOptionalStringValues(excludeOptions.getMethods(), errorMsgPrefix, "methods");
    // Each part is checked for blanks before verifyFilterNotEmpty compares it, which keeps that
    // comparison free of nulls; a filter made only of wildcards is rejected.
    for (int i = 0; i < excludeOptions.getFilters().size(); i++) {
      ExcludeFilterOptions filter = excludeOptions.getFilters().get(i);
      verifyFilterStringValue(filter.getClassName(), errorMsgPrefix, "className", i);
      verifyFilterStringValue(filter.getMethodName(), errorMsgPrefix, "methodName", i);
      verifyFilterStringValue(filter.getMethodDescription(), errorMsgPrefix,
          "methodDescription", i);
      verifyFilterNotEmpty(filter, i, errorMsgPrefix);
    }

    // agent behavior
    AgentBehaviorOptions agentBehaviorOptions = configuration.getAgentBehavior();
    // Startup load balancing is allowed only with beaconUrl: with auto-start on and agentPath used
    // instead, enabling it throws; with auto-start off this rule is skipped.
    if (autoStartOptions.isEnabled()
        && (autoStartOptions.getBeaconUrl() == null)
        && agentBehaviorOptions.isStartupLoadBalancing()) {
      throw new IllegalArgumentException(errorMsgPrefix
          + "The property 'startupLoadBalancing' is not available for AppMon");
    }

    // debug
    DebugOptions debugOptions = configuration.getDebug();
    // Deprecated debug flags only log a warning and never fail verification.
    if (debugOptions.isByteCodeVerification()) {
      logger.warn("Since version 8.245, the property 'byteCodeVerification' is deactivated in the Dynatrace Android Gradle plugin. It will be removed in the next major version.");
    }
    if (debugOptions.isFailOnWarnings()) {
      logger.warn("Since version 8.249, the property 'failOnWarnings' is deactivated in the Dynatrace Android Gradle plugin. It will be removed in the next major version.");
    }
  }

}
