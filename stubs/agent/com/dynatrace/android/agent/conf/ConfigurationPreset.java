// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.agent.conf;

/**
 * The plugin replaces the getters' bodies with the values of the build's configuration.
 */
public class ConfigurationPreset {
    public int getGraceTime() {
        return 500;
    }

    public InstrumentationFlavor getInstrumentationFlavor() {
        return InstrumentationFlavor.PLAIN;
    }

    Configuration getStartupConfiguration() {
        throw new IllegalStateException("no configuration before instrumentation");
    }

    public static Configuration generateImproperConfiguration() {
        return new Configuration(null, null, null, new ConfigurationPreset());
    }
}
