/*
 * Checks VerificationUtil's configuration rules one at a time. VALID is a minimal auto-start setup
 * that passes. Each map entry pairs an expected error text with a change that breaks one rule on
 * top of VALID. The prefix passed in must appear unchanged before every message.
 */
package com.dynatrace.tools.android.api;

import static com.dynatrace.tools.android.AgpDriver.configuration;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dynatrace.tools.android.dsl.VariantConfiguration;

import java.util.Map;

import org.gradle.api.Action;
import org.junit.jupiter.api.Test;

class VerificationUtilTest {

    /**
     * applicationId and beaconUrl are the auto-start values VALID supplies, and each configuration
     * made from it gets a fresh name through AgpDriver.
     */
    private static final Action<VariantConfiguration> VALID = c -> c.autoStart(s -> {
        s.applicationId("app-id");
        s.beaconUrl("https://localhost/mbeacon");
    });

    @Test
    void validConfigurationPasses() {
        assertDoesNotThrow(() -> VerificationUtil.verifyVariantConfiguration("", configuration(VALID)));
        // With auto-start and the configuration both disabled, neither the missing startup
        // parameters nor a timeout of 1 is rejected, unlike the enabled cases below.
        assertDoesNotThrow(() -> VerificationUtil.verifyVariantConfiguration("", configuration(c -> {
            c.autoStart(s -> s.enabled(false));
            c.enabled(false);
            c.userActions(u -> u.timeout(1));
        })));
    }

    @Test
    void eachRuleHasItsError() {
        // Map.ofEntries keeps no order, so the rules run in no fixed order; the maxDuration entry
        // relies on 400 not exceeding the default timeout.
        Map<String, Action<VariantConfiguration>> rules = Map.ofEntries(
                Map.entry("Property 'userOptIn' must be enabled when Session Replay is used", c -> c.sessionReplay(s -> s.enabled(true))),
                Map.entry("The agent startup parameters must be defined via the configuration builder in the Dynatrace.startup method",
                        c -> c.autoStart(s -> s.enabled(false))),
                Map.entry("Invalid value for property 'applicationId'", c -> c.autoStart(s -> s.applicationId(" "))),
                Map.entry("You have to use either the property 'beaconUrl' or 'agentPath'", c -> c.autoStart(s -> s.agentPath("https://localhost"))),
                Map.entry("Invalid URL value for property 'beaconUrl'", c -> c.autoStart(s -> s.beaconUrl("https://localhost/mbeacon?x=1"))),
                Map.entry("User action monitoring is enabled but all sensors are deactivated", c -> c.userActions(u -> u.sensors(s -> {
                    // All user action sensors are switched off, so none is left enabled.
                    s.click(false);
                    s.itemClick(false);
                    s.itemSelect(false);
                    s.menuClick(false);
                    s.pageChange(false);
                    s.refresh(false);
                    s.optionSelect(false);
                }))),
                Map.entry("For property 'timeout' values below 100 are not accepted", c -> c.userActions(u -> u.timeout(99))),
                Map.entry("Property 'maxDuration' must be greater than the property 'timeout'", c -> c.userActions(u -> u.maxDuration(400))),
                Map.entry("To use semantics information at least one sensor should be enabled", c -> c.userActions(u -> {
                    // composeEnabled is turned on so that the compose sensor check runs while all
                    // five compose sensors are off.
                    u.composeEnabled(true);
                    u.sensors(s -> {
                        s.composeClickable(false);
                        s.composeSwipeable(false);
                        s.composeSlider(false);
                        s.composePullRefresh(false);
                        s.composePager(false);
                    });
                })),
                Map.entry("Web request monitoring is enabled but all sensors are deactivated", c -> c.webRequests(w -> w.sensors(s -> {
                    s.okHttp(false);
                    s.httpUrlConnection(false);
                    s.httpClient(false);
                }))),
                Map.entry("Property 'packages' contains an invalid value", c -> c.exclude(e -> e.packages(""))),
                Map.entry("The exclusion filter at index 0 has not defined any valid filter rules", c -> c.exclude(e -> e.filter(f -> {}))),
                Map.entry("The property 'startupLoadBalancing' is not available for AppMon", c -> {
                    // beaconUrl is cleared and agentPath set, so the beaconUrl-or-agentPath rule
                    // still passes and only startupLoadBalancing is wrong.
                    c.autoStart(s -> {
                        s.beaconUrl(null);
                        s.agentPath("https://localhost");
                    });
                    c.agentBehavior(a -> a.startupLoadBalancing(true));
                }));
        rules.forEach((message, rule) -> {
            // A fresh VALID configuration for each rule keeps one rule's change out of the next
            // check.
            VariantConfiguration configuration = configuration(VALID);
            rule.execute(configuration);
            // The message argument only labels a failed assertion with the rule it came from.
            var e = assertThrows(IllegalArgumentException.class,
                    () -> VerificationUtil.verifyVariantConfiguration("Invalid configuration 'x': ", configuration), message);
            // The full text must equal the prefix plus the message, so the prefix is applied
            // unchanged.
            assertEquals("Invalid configuration 'x': " + message, e.getMessage());
        });
    }
}
