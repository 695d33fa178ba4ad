// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.agent.conf;

public enum AgentMode {
    SAAS,
    APP_MON
}
