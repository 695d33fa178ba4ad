// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.agent.conf;

public class DynatraceConfigurationBuilder extends ConfigurationBuilder {
    public DynatraceConfigurationBuilder(String applicationId, String beaconUrl) {
        super(AgentMode.SAAS, applicationId, beaconUrl);
    }
}
