package com.dynatrace.android.instrumentation.sensor.agent;

/** Container class that represents DTX generate configuration defined in ConfigurationPreset class. */
public class PresetConfiguration {

    private final boolean certificateValidation;
    private final int graceTime;
    private final int waitTime;
    private final boolean sendEmptyActions;
    private final boolean namePrivacy;
    private final boolean applicationMonitoring;
    private final boolean activityMonitoring;
    private final boolean crashReporting;
    private final boolean webRequestTiming;
    private final String[] monitoredDomains;
    private final String[] monitoredHttpsDomains;
    private final boolean hybridApp;
    private final boolean debugLogLevel;
    private final boolean autoStart;
    private final boolean userOptIn;
    private final boolean startupLoadBalancing;
    private final InstrumentationFlavor instrumentationFlavor;

    private final boolean isSessionReplayEnabled;
    private final boolean rageTapDetection;

    /** Constructs pre-set configuration object from {@link Builder builder}. */
    private PresetConfiguration(Builder builder) {
        this.certificateValidation = builder.certificateValidation;
        this.graceTime = builder.graceTime;
        this.waitTime = builder.waitTime;
        this.sendEmptyActions = builder.sendEmptyActions;
        this.namePrivacy = builder.namePrivacy;
        this.applicationMonitoring = builder.applicationMonitoring;
        this.activityMonitoring = builder.activityMonitoring;
        this.crashReporting = builder.crashReporting;
        this.webRequestTiming = builder.webRequestTiming;
        this.monitoredDomains = builder.monitoredDomains;
        this.monitoredHttpsDomains = builder.monitoredHttpsDomains;
        this.hybridApp = builder.hybridApp;
        this.debugLogLevel = builder.debugLogLevel;
        this.autoStart = builder.autoStart;
        this.userOptIn = builder.userOptIn;
        this.startupLoadBalancing = builder.startupLoadBalancing;
        this.instrumentationFlavor = builder.instrumentationFlavor;
        this.isSessionReplayEnabled = builder.isSessionReplayEnabled;
        this.rageTapDetection = builder.rageTapDetection;
    }

    /**
     * @return The certificate pinning setting defined in ConfigurationPreset.
     */
    public boolean isCertificateValidation() {
        return certificateValidation;
    }

    /**
     * @return The grace time in milliseconds to schedule the action for deletion when leaving the
     *     application or webpage.
     */
    public int getGraceTime() {
        return graceTime;
    }

    /**
     * @return The wait time in milliseconds to schedule the Session transfer to Dynatrace on minimize
     *     of apps.
     */
    public int getWaitTime() {
        return waitTime;
    }

    /** @return The setting to transmit empty actions. An empty action is one that contains no events. */
    public boolean isSendEmptyActions() {
        return sendEmptyActions;
    }

    /**
     * @return Indicates whether the instrumentation sensor uses an automatically generated or the
     *     original name.
     */
    public boolean isNamePrivacy() {
        return namePrivacy;
    }

    /**
     * @return The general setting to enable inject the application monitoring. This option is
     *     prerequisite for {@link #isActivityMonitoring() activity monitoring}.
     */
    public boolean isApplicationMonitoring() {
        return applicationMonitoring;
    }

    /**
     * @return The setting to inject sensor to monitor the behavior of activities within the application.
     */
    public boolean isActivityMonitoring() {
        return activityMonitoring;
    }

    /**
     * @return The setting to monitor application crashes and report the information back to Dynatrace.
     */
    public boolean isCrashReporting() {
        return crashReporting;
    }

    /**
     * @return The setting to enable injecting web requests time measurements for the Agent.
     */
    public boolean isWebRequestTiming() {
        return webRequestTiming;
    }

    /**
     * @return Defined in ConfigurationPreset domains is added to the configuration of the agent in
     *     order to not tag any of the web requests to these destinations.
     */
    public String[] getMonitoredDomains() {
        return monitoredDomains;
    }

    /**
     * @return Defined in ConfigurationPreset HTTPS domains is used to filter web requests made onto
     *     these destinations by adding them to Dynatrace to the tag array.
     */
    public String[] getMonitoredHttpsDomains() {
        return monitoredHttpsDomains;
    }

    /**
     * @return Defined in ConfigurationPreset setting is processed for application
     */
    public boolean isHybridApp() {
        return hybridApp;
    }

    /**
     * @return Defined in ConfigurationPreset setting is processed for application
     */
    public boolean isDebugLogLevel() {
        return debugLogLevel;
    }

    /**
     * @return Specifies whether the Auto Start option is enabled.
     */
    public boolean isAutoStart() {
        return autoStart;
    }

    /**
     * @return Specifies whether the User Opt In is enabled.
     */
    public boolean isUserOptIn() {
        return userOptIn;
    }

    /**
     * @return Defined in ConfigurationPreset setting is processed in Startup Load Balancing flow.
     */
    public boolean isStartupLoadBalancing() {
        return startupLoadBalancing;
    }

    /**
     * @return The value of {@link InstrumentationFlavor} to get selected Agent package version. The
     *     default value is {@link InstrumentationFlavor#PLAIN PLAIN}
     */
    public InstrumentationFlavor getInstrumentationFlavor() {
        return instrumentationFlavor;
    }

    /**
     * @return The setting bundles Session Replay library into combined agent artifact and initializes
     *     component providers.
     */
    public boolean isSessionReplayEnabled() {
        return isSessionReplayEnabled;
    }

    /**
     * @return The setting to enable passive detection of rage taps.
     */
    public boolean isRageTapDetection() {
        return rageTapDetection;
    }

    /**
     * Contains information of the agent configuration to inject during the instrumentation process.
     * This builder pattern allows to overwrite only chosen parameters while others keep defaults.
     */
    public static class Builder {

        /**
         * Defaults apply to any setting never passed to a with method, so a bare build() gives
         * this full set of values.
         */
        private boolean certificateValidation = true;
        private int graceTime = 500;
        private int waitTime = 60000;
        private boolean sendEmptyActions = true;
        private boolean namePrivacy = false;
        private boolean applicationMonitoring = true;
        private boolean activityMonitoring = true;
        private boolean crashReporting = true;
        private boolean webRequestTiming = true;
        /**
         * Empty arrays rather than null, so build() succeeds without either domain list being set.
         */
        private String[] monitoredDomains = new String[0];
        private String[] monitoredHttpsDomains = new String[0];
        /**
         * A builder can be reused: each build() reads the fields as they are at that moment.
         */
        private boolean hybridApp = true;
        private boolean debugLogLevel = true;
        private boolean autoStart = true;
        private boolean userOptIn = true;
        private boolean startupLoadBalancing = true;
        private InstrumentationFlavor instrumentationFlavor = InstrumentationFlavor.PLAIN;
        private boolean isSessionReplayEnabled = false;
        private boolean rageTapDetection = true;

        /**
         * @param certificateValidation Sets the certificate pinning in ConfigurationPreset. Default value is {@code true}.
         */
        public Builder withCertificateValidation(boolean certificateValidation) {
            this.certificateValidation = certificateValidation;
            return this;
        }

        /**
         * @param graceTime Sets the grace time in milliseconds to schedule the action for deletion when leaving the application or webpage. Default value is {@code 500}.
         */
        public Builder withGraceTime(int graceTime) {
            this.graceTime = graceTime;
            return this;
        }

        /**
         * @param waitTime Sets the wait time in milliseconds to schedule the Session transfer to Dynatrace on minimize of apps. Default value is {@code 60000}.
         */
        public Builder withWaitTime(int waitTime) {
            this.waitTime = waitTime;
            return this;
        }

        /**
         * @param sendEmptyActions Sets the setting in ConfigurationPreset to transmit empty actions. An empty action is one that contains no events. Default value is {@code true}.
         */
        public Builder withSendEmptyActions(boolean sendEmptyActions) {
            this.sendEmptyActions = sendEmptyActions;
            return this;
        }

        /**
         * @param namePrivacy Sets the setting to control whether the instrumentation sensor uses an automatically generated or the original name. Default value is  {@code false}.
         */
        public Builder withNamePrivacy(boolean namePrivacy) {
            this.namePrivacy = namePrivacy;
            return this;
        }

        /**
         * @param applicationMonitoring Sets the general setting to enable inject the application monitoring. i.e. to capture and report application/activity lifecycle events. This option is prerequisite for {@link #withActivityMonitoring(boolean) activity monitoring}. Default value is {@code true}.
         */
        public Builder withApplicationMonitoring(boolean applicationMonitoring) {
            this.applicationMonitoring = applicationMonitoring;
            return this;
        }

        /**
         * @param activityMonitoring Sets the setting to inject sensor to monitor the behavior of activities within the application and reports the information back to the Dynatrace server. Default value is {@code true}.
         */
        public Builder withActivityMonitoring(boolean activityMonitoring) {
            this.activityMonitoring = activityMonitoring;
            return this;
        }

        /**
         * @param crashReporting Sets the setting to decide whether the application crashes should be monitored and reported to Dynatrace. Default value is {@code true}.
         */
        public Builder withCrashReporting(boolean crashReporting) {
            this.crashReporting = crashReporting;
            return this;
        }

        /**
         * @param webRequestTiming Sets the setting to enable injecting web requests time measurements for the Agent. Default value is {@code true}.
         */
        public Builder withWebRequestTiming(boolean webRequestTiming) {
            this.webRequestTiming = webRequestTiming;
            return this;
        }

        /**
         * @param monitoredDomains Sets the monitored domains to be added to the configuration of the agent in order to not tag any of the web requests to these destinations. Default value is {@code {}}.
         */
        public Builder withMonitoredDomains(String[] monitoredDomains) {
            // Null is accepted here but rejected later by build(), so the error appears only when
            // the configuration is built.
            this.monitoredDomains = monitoredDomains;
            return this;
        }

        /**
         * @param monitoredHttpsDomains Sets the HTTPS domains to be used for whitelisting of the web requests made onto these destinations by adding them to Dynatrace to the tag array. Default value is {@code {}}.
         */
        public Builder withMonitoredHttpsDomains(String[] monitoredHttpsDomains) {
            this.monitoredHttpsDomains = monitoredHttpsDomains;
            return this;
        }

        /**
         * @param hybridApp Sets the setting for application, if it has minimum one Activity and uses web view containers to load parts of the content from the web. Default value is {@code true}.
         */
        public Builder withHybridApp(boolean hybridApp) {
            this.hybridApp = hybridApp;
            return this;
        }

        /**
         * @param debugLogLevel Sets the Log level to {@link android.util.Log#DEBUG} if specified. Default value is {@code true}.
         */
        public Builder withDebugLogLevel(boolean debugLogLevel) {
            this.debugLogLevel = debugLogLevel;
            return this;
        }

        /**
         * @param autoStart Sets the Auto Start flag. If {@code true}, the Agent records and sends data to the Dynatrace server immediately. If {@code false} the Agent will stay in idle mode until the {@code startup()} method is called.
         */
        public Builder withAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        /**
         * @param userOptIn Sets the User Opt In flag. If {@code true} the Agent will remain disabled until the user has opted in via a call to {@code enable()}.
         */
        public Builder withUserOptIn(boolean userOptIn) {
            this.userOptIn = userOptIn;
            return this;
        }

        /**
         * @param startupLoadBalancing Sets the flag to balance high startup load produced by the Dynatrace Agent. Default value is {@code true}.
         */
        public Builder withStartupLoadBalancing(boolean startupLoadBalancing) {
            this.startupLoadBalancing = startupLoadBalancing;
            return this;
        }

        /**
         * @param instrumentationFlavor An enum indicating which Agent package version is used. Default value is {@link InstrumentationFlavor#PLAIN PLAIN}
         */
        public Builder withInstrumentationFlavor(InstrumentationFlavor instrumentationFlavor) {
            // Null is not checked here or in build(), so a null flavor reaches the built
            // configuration.
            this.instrumentationFlavor = instrumentationFlavor;
            return this;
        }

        /**
         * @param sessionReplayEnabled Sets the setting to bundle Session Replay library into combined agent artifact and initialize component providers. Default value is {@code false}.
         */
        public Builder withSessionReplayEnabled(boolean sessionReplayEnabled) {
            this.isSessionReplayEnabled = sessionReplayEnabled;
            return this;
        }

        /**
         * @param rageTapDetection Sets the setting to enable passive detection of rage taps. Default value is {@code true}.
         */
        public Builder withRageTapDetection(boolean rageTapDetection) {
            this.rageTapDetection = rageTapDetection;
            return this;
        }

        /** Creates {@link PresetConfiguration} from the current configuration of the builder. */
        public PresetConfiguration build() {
            // Both array checks run before construction, so a built configuration never holds a
            // null domain array.
            if (monitoredDomains == null) {
                throw new IllegalArgumentException(
                        "The value for monitoredDomains must not be null");
            }
            if (monitoredHttpsDomains == null) {
                throw new IllegalArgumentException(
                        "The value for monitoredHttpsDomains must not be null");
            }

            return new PresetConfiguration(this);
        }
    }
}
