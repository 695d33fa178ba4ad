// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.agent.conf;

public class Configuration {
    public final AgentMode agentMode;
    public final String applicationId;
    public final String beaconUrl;
    public final ConfigurationPreset preset;

    Configuration(AgentMode agentMode, String applicationId, String beaconUrl, ConfigurationPreset preset) {
        this.agentMode = agentMode;
        this.applicationId = applicationId;
        this.beaconUrl = beaconUrl;
        this.preset = preset;
    }
}
