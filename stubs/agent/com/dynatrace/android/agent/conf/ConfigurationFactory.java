// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.agent.conf;

/**
 * The plugin replaces getConfiguration with the auto-start configuration, or with the improper
 * one that waits for a manual start.
 */
public final class ConfigurationFactory {
    public static Configuration getConfiguration() {
        try {
            return new ConfigurationPreset().getStartupConfiguration();
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
