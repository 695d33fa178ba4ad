// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.agent.conf;

public class AppMonConfigurationBuilder extends ConfigurationBuilder {
    public AppMonConfigurationBuilder(String applicationId, String agentPath) {
        super(AgentMode.APP_MON, applicationId, agentPath);
    }
}
