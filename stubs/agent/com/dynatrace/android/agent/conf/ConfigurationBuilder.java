// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.agent.conf;

/**
 * The plugin rewrites the three-argument constructor to pass a new ConfigurationPreset.
 */
public class ConfigurationBuilder {
    private final AgentMode agentMode;
    private final String applicationId;
    private final String beaconUrl;
    private final ConfigurationPreset preset;

    ConfigurationBuilder(AgentMode agentMode, String applicationId, String beaconUrl) {
        this(agentMode, applicationId, beaconUrl, null);
    }

    ConfigurationBuilder(AgentMode agentMode, String applicationId, String beaconUrl, ConfigurationPreset preset) {
        this.agentMode = agentMode;
        this.applicationId = applicationId;
        this.beaconUrl = beaconUrl;
        this.preset = preset;
    }

    public Configuration buildConfiguration() {
        return new Configuration(agentMode, applicationId, beaconUrl, preset);
    }
}
