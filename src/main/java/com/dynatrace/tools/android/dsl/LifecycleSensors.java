/*
 * Holds the on/off switches for the application, activity and fragment lifecycle sensors. Build
 * scripts set them through the DSL methods, and the plugin reads them through the api getters.
 * equals, hashCode and toString all cover the same three flags, so two instances with the same
 * switches compare equal.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.GradleException;

public class LifecycleSensors implements Serializable, com.dynatrace.tools.android.api.LifecycleSensors {

    private boolean application;
    private boolean activity;
    private boolean fragment;

    /**
     * Defaults used when the build script sets nothing: application and activity on, fragment off.
     */
    public LifecycleSensors() {
        this(true, true, false);
    }

    /**
     * Copies the three flags of source into a separate instance; a null source throws
     * NullPointerException.
     */
    public LifecycleSensors(LifecycleSensors source) {
        this(source.application, source.activity, source.fragment);
    }

    public LifecycleSensors(boolean application, boolean activity, boolean fragment) {
        this.application = application;
        this.activity = activity;
        this.fragment = fragment;
    }

    public void application(boolean application) {
        this.application = application;
    }

    public void activity(boolean activity) {
        this.activity = activity;
    }

    /**
     * Only false is accepted: passing true throws a GradleException and leaves the field as it
     * was, so fragment sensors cannot be switched on from the DSL.
     */
    public void fragment(boolean fragment) {
        if (fragment) {
            throw new GradleException("Fragment instrumentation is not available in this version");
        }
        this.fragment = fragment;
    }

    @Override
    public boolean isApplication() {
        return application;
    }

    @Override
    public boolean isActivity() {
        return activity;
    }

    @Override
    public boolean isFragment() {
        return fragment;
    }

    @Override
    public int hashCode() {
        return Objects.hash(application, activity, fragment);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof LifecycleSensors))
            return false;
        LifecycleSensors that = (LifecycleSensors) other;
        return application == that.application &&
                activity == that.activity &&
                fragment == that.fragment;
    }

    @Override
    public String toString() {
        return "LifecycleSensors{" +
                "application=" + application +
                ", activity=" + activity +
                ", fragment=" + fragment +
                '}';
    }
}
