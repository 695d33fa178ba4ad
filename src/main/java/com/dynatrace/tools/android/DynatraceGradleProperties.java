/*
 * Holds two Gradle project settings and is built only through the nested PropertyFactory. The
 * factory starts from defaults, which are the PLAIN flavor with Compose session replay off.
 * fromProject overwrites both defaults from the project's properties, and build copies the
 * factory's current values into a new holder. The with methods can also be called directly, and a
 * later call replaces an earlier value.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;

import java.util.Optional;

import org.gradle.api.GradleException;
import org.gradle.api.Project;

public class DynatraceGradleProperties {
    private final InstrumentationFlavor instrumentationFlavor;
    private final boolean sessionReplayComposeEnabled;

    private DynatraceGradleProperties(PropertyFactory propertyFactory) {
        this.instrumentationFlavor = propertyFactory.instrumentationFlavor;
        this.sessionReplayComposeEnabled = propertyFactory.sessionReplayComposeEnabled;
    }

    public InstrumentationFlavor getInstrumentationFlavor() {
        return instrumentationFlavor;
    }

    public boolean isSessionReplayComposeEnabled() {
        return sessionReplayComposeEnabled;
    }

    @Override
    public String toString() {
        return "DynatraceGradleProperties{" +
                "instrumentationFlavor=" + instrumentationFlavor +
                ", sessionReplayComposeEnabled=" + sessionReplayComposeEnabled +
                '}';
    }

    public static class PropertyFactory {
        private static final String INSTRUMENTATION_FLAVOR = "dynatrace.instrumentationFlavor";
        private static final String ENABLE_SESSION_REPLAY_COMPOSE_INSTRUMENTATION =
                "dynatrace.instrumentSessionReplayCompose";

        private InstrumentationFlavor instrumentationFlavor = InstrumentationFlavor.PLAIN;
        private boolean sessionReplayComposeEnabled = false;

        public PropertyFactory withInstrumentationFlavor(final InstrumentationFlavor instrumentationFlavor) {
            // A null flavor falls back to PLAIN, so a built holder never carries a null flavor.
            this.instrumentationFlavor = Optional.ofNullable(instrumentationFlavor)
                    .orElse(InstrumentationFlavor.PLAIN);
            return this;
        }

        public PropertyFactory withSessionReplayComposeEnabled(final boolean sessionReplayComposeEnabled) {
            this.sessionReplayComposeEnabled = sessionReplayComposeEnabled;
            return this;
        }

        public PropertyFactory fromProject(Project project) {
            try {
                // A missing property yields null, which the parser maps to PLAIN. An unknown or
                // disallowed name throws IllegalArgumentException, which is rethrown here with the
                // property name.
                withInstrumentationFlavor(new InstrumentationFlavorParser()
                        .parse((String) project.findProperty(INSTRUMENTATION_FLAVOR)));
            } catch (IllegalArgumentException e) {
                throw new GradleException("Can't parse value from property '" + INSTRUMENTATION_FLAVOR + "'", e);
            }
            // parseBoolean is false for a missing property or any text but true, in any case. So
            // -Pdynatrace.instrumentSessionReplayCompose=TRUE enables it and =yes does not.
            withSessionReplayComposeEnabled(Boolean.parseBoolean(
                    (String) project.findProperty(ENABLE_SESSION_REPLAY_COMPOSE_INSTRUMENTATION)));
            return this;
        }

        public DynatraceGradleProperties build() {
            return new DynatraceGradleProperties(this);
        }
    }
}
