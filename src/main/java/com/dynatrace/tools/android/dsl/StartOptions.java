/*
 * Carries the auto-start settings: an enabled switch plus the application id, beacon URL and agent
 * path strings. A build script changes them through the single-argument DSL setters, and the
 * plugin reads them through the api getters. The no-argument constructor starts from enabled plus
 * the values in StartOptionsDefaults. Equality and hashing cover all four fields and treat two
 * null strings as equal, so a copy made by the copy constructor compares equal to its source.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.tools.android.api.StartOptionsDefaults;

import java.io.Serializable;
import java.util.Objects;

public class StartOptions implements Serializable, com.dynatrace.tools.android.api.StartOptions {
    private boolean enabled;
    private String applicationId;
    private String beaconUrl;
    private String agentPath;

    public StartOptions() {
        this(
                true,
                StartOptionsDefaults.APPLICATION_ID,
                StartOptionsDefaults.BEACON_URL,
                StartOptionsDefaults.AGENT_PATH
        );
    }

    /**
     * Copies all four fields; the strings are shared rather than duplicated, which is fine because
     * Java strings cannot change.
     */
    StartOptions(StartOptions source) {
        this(source.enabled, source.applicationId, source.beaconUrl, source.agentPath);
    }

    StartOptions(boolean enabled, String applicationId, String beaconUrl, String agentPath) {
        this.enabled = enabled;
        this.applicationId = applicationId;
        this.beaconUrl = beaconUrl;
        this.agentPath = agentPath;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The string setters store the value as given with no check, so null or an empty string
     * reaches the getters unchanged.
     */
    public void applicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void beaconUrl(String beaconUrl) {
        this.beaconUrl = beaconUrl;
    }

    public void agentPath(String agentPath) {
        this.agentPath = agentPath;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getBeaconUrl() {
        return beaconUrl;
    }

    @Override
    public String getAgentPath() {
        return agentPath;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, applicationId, beaconUrl, agentPath);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StartOptions)) return false;
        StartOptions that = (StartOptions) other;
        return enabled == that.enabled &&
                Objects.equals(applicationId, that.applicationId) &&
                Objects.equals(beaconUrl, that.beaconUrl) &&
                Objects.equals(agentPath, that.agentPath);
    }

    @Override
    public String toString() {
        // String values are wrapped in single quotes, so an unset value prints as 'null'.
        return "StartOptions{" +
                "enabled=" + enabled +
                ", applicationId='" + applicationId + '\'' +
                ", beaconUrl='" + beaconUrl + '\'' +
                ", agentPath='" + agentPath + '\'' +
                '}';
    }
}
