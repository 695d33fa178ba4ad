/*
 * Builds Gradle dependency coordinates in group:name:version form. The version always comes from
 * Version.getVersion(), so the agent, replay and no-op replay artifacts stay on one version.
 */
package com.dynatrace.tools.android;

public final class DependencyProducer {

    private DependencyProducer() {
        // utility only
    }

    public static String mobileAgent() {
        return "com.dynatrace.agent:agent-android:" + Version.getVersion();
    }

    public static String sessionReplay() {
        return "com.dynatrace.agent:android-replay-agent:" + Version.getVersion();
    }

    public static String sessionReplayNoop() {
        return "com.dynatrace.agent:android-replay-agent-noop:" + Version.getVersion();
    }
}
