/*
 * Collects every instrumentation setting for one named configuration. That covers plain switches
 * (enabled, crash reporting, location monitoring, user opt-in), an optional variant filter regex,
 * and nested option objects for auto start, user actions, web requests, hybrid web views,
 * lifecycle, exclusions, agent behavior, behavioral events, debug and session replay. The public
 * constructor builds each nested object through a Gradle Instantiator. The build script then edits
 * them through the Action-taking DSL methods, and the plugin reads them through the Configuration
 * getters. VariantConfigurationUtil picks the first configuration whose filter matches a variant
 * and can duplicate it through the copy constructor.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.tools.android.api.Configuration;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class VariantConfiguration implements Serializable, Configuration {

    /**
     * name identifies the configuration and is set only by the constructors; no DSL method in this
     * class changes it.
     */
    private String name;
    private boolean enabled;
    /**
     * A regular expression tested against variant names. When it is null, as it is by default,
     * this configuration matches every variant.
     */
    private String variantFilter;
    private StartOptions autoStart;
    private UserActionOptions userActions;
    private WebRequestOptions webRequests;
    private HybridOptions hybridWebView;
    private boolean crashReporting;
    private LifecycleOptions lifecycle;
    private boolean locationMonitoring;
    private boolean userOptIn;
    private ExcludeOptions exclude;
    private AgentBehaviorOptions agentBehavior;
    private BehavioralEventsOptions behavioralEvents;
    private DebugOptions debug;
    private SessionReplayOptions sessionReplay;

    /**
     * Defaults: enabled, no variant filter, crash reporting on, location monitoring and user
     * opt-in off, and each nested options object created by the Instantiator. UserActionOptions,
     * WebRequestOptions, LifecycleOptions and ExcludeOptions also receive the instantiator as a
     * constructor argument, the way UserActionOptions(Instantiator) expects it.
     */
    public VariantConfiguration(String name, Instantiator instantiator) {
        this(
            name,
            true,
            null,
            instantiator.newInstance(StartOptions.class),
            instantiator.newInstance(UserActionOptions.class, instantiator),
            instantiator.newInstance(WebRequestOptions.class, instantiator),
            instantiator.newInstance(HybridOptions.class),
            true,
            instantiator.newInstance(LifecycleOptions.class, instantiator),
            false,
            false,
            instantiator.newInstance(ExcludeOptions.class, instantiator),
            instantiator.newInstance(AgentBehaviorOptions.class),
            instantiator.newInstance(BehavioralEventsOptions.class),
            instantiator.newInstance(DebugOptions.class),
            instantiator.newInstance(SessionReplayOptions.class)
        );
    }

    /**
     * Creates a new object for every nested option through that class's copy constructor, so the
     * copy never holds the source's option instances. How deep each copy goes depends on that
     * constructor; for UserActionOptions it includes a fresh UserActionSensors. The name and
     * variantFilter strings are shared, and the booleans are copied by value.
     */
    VariantConfiguration(VariantConfiguration source) {
        this(
            source.name,
            source.enabled,
            source.variantFilter,
            new StartOptions(source.autoStart),
            new UserActionOptions(source.userActions),
            new WebRequestOptions(source.webRequests),
            new HybridOptions(source.hybridWebView),
            source.crashReporting,
            new LifecycleOptions(source.lifecycle),
            source.locationMonitoring,
            source.userOptIn,
            new ExcludeOptions(source.exclude),
            new AgentBehaviorOptions(source.agentBehavior),
            new BehavioralEventsOptions(source.behavioralEvents),
            new DebugOptions(source.debug),
            new SessionReplayOptions(source.sessionReplay)
        );
    }

    /**
     * Stores every argument as given, with no null checks. Both other constructors pass through
     * here, so a new field must be added to all three constructors and to equals, hashCode and
     * toString.
     */
    VariantConfiguration(
            String name,
            boolean enabled,
            String variantFilter,
            StartOptions autoStart,
            UserActionOptions userActions,
            WebRequestOptions webRequests,
            HybridOptions hybridWebView,
            boolean crashReporting,
            LifecycleOptions lifecycle,
            boolean locationMonitoring,
            boolean userOptIn,
            ExcludeOptions exclude,
            AgentBehaviorOptions agentBehavior,
            BehavioralEventsOptions behavioralEvents,
            DebugOptions debug,
            SessionReplayOptions sessionReplay
    ) {
        this.name = name;
        this.enabled = enabled;
        this.variantFilter = variantFilter;
        this.autoStart = autoStart;
        this.userActions = userActions;
        this.webRequests = webRequests;
        this.hybridWebView = hybridWebView;
        this.crashReporting = crashReporting;
        this.lifecycle = lifecycle;
        this.locationMonitoring = locationMonitoring;
        this.userOptIn = userOptIn;
        this.exclude = exclude;
        this.agentBehavior = agentBehavior;
        this.behavioralEvents = behavioralEvents;
        this.debug = debug;
        this.sessionReplay = sessionReplay;
    }

    public String getName() {
        return name;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void variantFilter(String variantFilter) {
        this.variantFilter = variantFilter;
    }

    /**
     * Each Action-taking method runs the action on the object already stored in the field.
     * Repeated blocks in a build script therefore modify the same instance, and later values
     * override earlier ones.
     */
    public void autoStart(Action<? super StartOptions> action) {
        action.execute(autoStart);
    }

    public void userActions(Action<? super UserActionOptions> action) {
        action.execute(userActions);
    }

    public void webRequests(Action<? super WebRequestOptions> action) {
        action.execute(webRequests);
    }

    public void hybridWebView(Action<? super HybridOptions> action) {
        action.execute(hybridWebView);
    }

    /**
     * Unlike the nested options, plain switches are replaced outright by the value passed.
     */
    public void crashReporting(boolean crashReporting) { this.crashReporting = crashReporting; }

    public void lifecycle(Action<? super LifecycleOptions> action) {
        action.execute(lifecycle);
    }

    public void locationMonitoring(boolean locationMonitoring) {
        this.locationMonitoring = locationMonitoring;
    }

    public void userOptIn(boolean userOptIn) {
        this.userOptIn = userOptIn;
    }

    public void exclude(Action<? super ExcludeOptions> action) {
        action.execute(exclude);
    }

    public void agentBehavior(Action<? super AgentBehaviorOptions> action) {
        action.execute(agentBehavior);
    }

    public void behavioralEvents(Action<? super BehavioralEventsOptions> action) {
        action.execute(behavioralEvents);
    }

    public void debug(Action<? super DebugOptions> action) {
        action.execute(debug);
    }

    public void sessionReplay(Action<? super SessionReplayOptions> action) {
        action.execute(sessionReplay);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public String getVariantFilter() {
        return variantFilter;
    }

    /**
     * The getters return the live nested objects, not copies, so changes made through them affect
     * this configuration.
     */
    @Override
    public StartOptions getAutoStart() {
        return autoStart;
    }

    @Override
    public UserActionOptions getUserActions() {
        return userActions;
    }

    @Override
    public WebRequestOptions getWebRequests() {
        return webRequests;
    }

    @Override
    public HybridOptions getHybridWebView() {
        return hybridWebView;
    }

    @Override
    public boolean isCrashReporting() { return crashReporting; }

    @Override
    public LifecycleOptions getLifecycle() {
        return lifecycle;
    }

    @Override
    public boolean isLocationMonitoring() {
        return locationMonitoring;
    }

    @Override
    public boolean isUserOptIn() {
        return userOptIn;
    }

    @Override
    public ExcludeOptions getExclude() {
        return exclude;
    }

    @Override
    public AgentBehaviorOptions getAgentBehavior() {
        return agentBehavior;
    }

    @Override
    public BehavioralEventsOptions getBehavioralEvents() {
        return behavioralEvents;
    }

    @Override
    public DebugOptions getDebug() {
        return debug;
    }

    @Override
    public SessionReplayOptions getSessionReplay() {
        return sessionReplay;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            name,
            enabled,
            variantFilter,
            autoStart,
            userActions,
            webRequests,
            hybridWebView,
            crashReporting,
            lifecycle,
            locationMonitoring,
            userOptIn,
            exclude,
            agentBehavior,
            behavioralEvents,
            debug,
            sessionReplay
        );
    }

    /**
     * Uses Objects.equals for the reference fields, so a null variantFilter on both sides counts
     * as equal, and == for the four booleans. Nested options compare through their own equals.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VariantConfiguration)) return false;
        VariantConfiguration that = (VariantConfiguration) other;
        return Objects.equals(name, that.name) &&
            enabled == that.enabled &&
            Objects.equals(variantFilter, that.variantFilter) &&
            Objects.equals(autoStart, that.autoStart) &&
            Objects.equals(userActions, that.userActions) &&
            Objects.equals(webRequests, that.webRequests) &&
            Objects.equals(hybridWebView, that.hybridWebView) &&
            crashReporting == that.crashReporting &&
            Objects.equals(lifecycle, that.lifecycle) &&
            locationMonitoring == that.locationMonitoring &&
            userOptIn == that.userOptIn &&
            Objects.equals(exclude, that.exclude) &&
            Objects.equals(agentBehavior, that.agentBehavior) &&
            Objects.equals(behavioralEvents, that.behavioralEvents) &&
            Objects.equals(debug, that.debug) &&
            Objects.equals(sessionReplay, that.sessionReplay);
    }

    /**
     * A null variantFilter prints as 'null' in quotes; nested options print through their own
     * toString.
     */
    @Override
    public String toString() {
        return "VariantConfiguration{" +
            "name='" + name + '\'' +
            ", enabled=" + enabled +
            ", variantFilter='" + variantFilter + '\'' +
            ", autoStart=" + autoStart +
            ", userActions=" + userActions +
            ", webRequests=" + webRequests +
            ", hybridWebView=" + hybridWebView +
            ", crashReporting=" + crashReporting +
            ", lifecycle=" + lifecycle +
            ", locationMonitoring=" + locationMonitoring +
            ", userOptIn=" + userOptIn +
            ", exclude=" + exclude +
            ", agentBehavior=" + agentBehavior +
            ", behavioralEvents=" + behavioralEvents +
            ", debug=" + debug +
            ", sessionReplay=" + sessionReplay +
            '}';
    }
}
