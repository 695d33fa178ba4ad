/*
 * Groups the user-action settings: switches for the feature, Compose support, empty actions and
 * name privacy, two integer limits (timeout and maxDuration), and a nested UserActionSensors
 * object that picks the individual listeners. Scalar values are set by the one-argument DSL
 * methods. sensors(...) instead passes the existing nested object to a Gradle Action, so the build
 * script edits it in place. VariantConfiguration uses the Instantiator constructor for fresh
 * settings and the package-private copy constructor when it duplicates a whole configuration.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.tools.android.api.UserActionOptionsDefaults;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class UserActionOptions implements Serializable, com.dynatrace.tools.android.api.UserActionOptions {

    private boolean enabled;
    private boolean composeEnabled;
    private int timeout;
    private int maxDuration;
    private boolean emptyActions;
    private boolean namePrivacy;
    private UserActionSensors sensors;

    /**
     * Starts enabled, with Compose off, empty actions on, name privacy off and both limits from
     * UserActionOptionsDefaults. The sensors object is built through the Instantiator with no
     * arguments, which selects the UserActionSensors no-argument constructor and so turns every
     * sensor on.
     */
    public UserActionOptions(Instantiator instantiator) {
        this(
                true,
                false,
                UserActionOptionsDefaults.TIMEOUT,
                UserActionOptionsDefaults.MAX_DURATION,
                true,
                false,
                instantiator.newInstance(UserActionSensors.class)
        );
    }

    /**
     * Builds a new UserActionSensors from the source's, so changing sensors on the copy leaves the
     * source untouched; the scalar fields are copied by value.
     */
    UserActionOptions(UserActionOptions source) {
        this(
                source.enabled,
                source.composeEnabled,
                source.timeout,
                source.maxDuration,
                source.emptyActions,
                source.namePrivacy,
                new UserActionSensors(source.sensors)
        );
    }

    UserActionOptions(
            boolean enabled,
            boolean composeEnabled,
            int timeout,
            int maxDuration,
            boolean emptyActions,
            boolean namePrivacy,
            UserActionSensors sensors) {
        this.enabled = enabled;
        this.composeEnabled = composeEnabled;
        this.timeout = timeout;
        this.maxDuration = maxDuration;
        this.emptyActions = emptyActions;
        this.namePrivacy = namePrivacy;
        this.sensors = sensors;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void composeEnabled(boolean composeEnabled) {
        this.composeEnabled = composeEnabled;
    }

    /**
     * Stored without a range check, so zero or negative values are kept as given; maxDuration
     * behaves the same way.
     */
    public void timeout(int timeout) {
        this.timeout = timeout;
    }

    public void maxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void emptyActions(boolean emptyActions) {
        this.emptyActions = emptyActions;
    }

    public void namePrivacy(boolean namePrivacy) {
        this.namePrivacy = namePrivacy;
    }

    /**
     * Runs the action on the sensors object already held rather than on a new one. Several sensors
     * blocks therefore add up, and later settings override earlier ones.
     */
    public void sensors(Action<? super UserActionSensors> action) {
        action.execute(sensors);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isComposeEnabled() {
        return composeEnabled;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public int getMaxDuration() {
        return maxDuration;
    }

    @Override
    public boolean isEmptyActions() {
        return emptyActions;
    }

    @Override
    public boolean isNamePrivacy() {
        return namePrivacy;
    }

    @Override
    public UserActionSensors getSensors() {
        return sensors;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, timeout, maxDuration, namePrivacy, sensors);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof UserActionOptions)) return false;
        UserActionOptions that = (UserActionOptions) other;
        return enabled == that.enabled &&
                composeEnabled == that.composeEnabled &&
                timeout == that.timeout &&
                maxDuration == that.maxDuration &&
                emptyActions == that.emptyActions &&
                namePrivacy == that.namePrivacy &&
                Objects.equals(sensors, that.sensors);
    }

    @Override
    public String toString() {
        return "UserActionOptions{" +
                "enabled=" + enabled +
                ", composeEnabled=" + composeEnabled +
                ", timeout=" + timeout +
                ", maxDuration=" + maxDuration +
                ", emptyActions=" + emptyActions +
                ", namePrivacy=" + namePrivacy +
                ", sensors=" + sensors +
                '}';
    }
}
