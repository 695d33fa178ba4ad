/*
 * Turns a Dynatrace Configuration into the transformer factories and agent preset that an
 * Instrumentor applies to classes. selectTransformerFactories checks each feature group and
 * appends matching factories in a fixed order. The lifecycle and agent configuration factories are
 * added in every case, and the latter carries the auto-start and preset objects built by the two
 * generate methods. generateVariantSpecificInstrumentor combines that list with a caller-supplied
 * class resolver and exclusion manager. The three constructor values are final and read on every
 * call.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.transform.factory.AgentConfigurationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposePagerTransformFactory;
import com.dynatrace.android.instrumentation.transform.factory.ComposeTransformFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpClientTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpUrlConnectionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HybridAppTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LifecycleTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LocationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.OkHttpTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.UserActionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.ServiceInitializationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayCompoundButtonTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayFragmentTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayNavDrawerTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayScrollTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayTableReloadTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayWebViewTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.compose.SessionReplayComposeTransformerFactory;
import com.dynatrace.tools.android.api.Configuration;

import java.util.ArrayList;
import java.util.List;

public class InstrumentorConfigurator {

    private final Configuration configuration;
    private final InstrumentationFlavor instrumentationFlavor;
    /**
     * Decides whether the compose session replay factory is added, but is only consulted when user
     * actions are enabled.
     */
    private final boolean instrumentComposeReplay;

    public InstrumentorConfigurator(Configuration configuration,
                                    InstrumentationFlavor instrumentationFlavor,
                                    boolean instrumentComposeReplay) {
        this.configuration = configuration;
        this.instrumentationFlavor = instrumentationFlavor;
        this.instrumentComposeReplay = instrumentComposeReplay;
    }

    /**
     * Builds a new list on every call, in this order: user action, compose, compose pager, compose
     * replay, web request, lifecycle, hybrid, location, agent configuration, then session replay
     * factories; with every option disabled it still holds two entries, lifecycle and agent
     * configuration.
     */
    public List<TransformerFactory> selectTransformerFactories() {
        var userActionOptions = configuration.getUserActions();
        var hybridOptions = configuration.getHybridWebView();
        var webRequestOptions = configuration.getWebRequests();

        List<TransformerFactory> factories = new ArrayList<>();

        if (userActionOptions.isEnabled()) {
            final var sensors = userActionOptions.getSensors();
            factories.add(new UserActionTransformerFactory(new UserActionTransformerFactory.Sensors.Builder()
                .withOnClickListener(sensors.isClick())
                .withOnItemClickListener(sensors.isItemClick())
                .withOnItemSelectedListener(sensors.isItemSelect())
                .withOnMenuItemClickListener(sensors.isMenuClick())
                .withOnPageChangeListener(sensors.isPageChange())
                .withOnRefreshListener(sensors.isRefresh())
                .withOnOptionsItemSelected(sensors.isOptionSelect())
                .build()));

            if(userActionOptions.isComposeEnabled()) {
                // Name privacy suppresses compose semantics even when that sensor is on:
                // namePrivacy true and composeSemantics true yields false, and the same value is
                // passed to the pager factory.
                boolean isComposeSemantics = !configuration.getUserActions().isNamePrivacy() && sensors.isComposeSemantics();
                factories.add(new ComposeTransformFactory(new ComposeTransformFactory.Sensors.Builder()
                    .withComposeClickable(sensors.isComposeClickable())
                    .withComposeSwipeable(sensors.isComposeSwipeable())
                    .withComposeSemantics(isComposeSemantics)
                    .withComposeSlider(sensors.isComposeSlider())
                    .withComposePullRefresh(sensors.isComposePullRefresh())
                    .build()));

                if (sensors.isComposePager()) {
                    factories.add(new ComposePagerTransformFactory(isComposeSemantics));
                }
            }

            // Depends on user actions being enabled and on the constructor flag, not on
            // isComposeEnabled or the session replay setting.
            if (instrumentComposeReplay) {
                factories.add(new SessionReplayComposeTransformerFactory());
            }

        }

        // Individual web request sensors have no effect unless web requests as a whole are
        // enabled.
        if (webRequestOptions.isEnabled()) {
            var sensors = webRequestOptions.getSensors();

            if (sensors.isHttpUrlConnection()) {
                factories.add(new HttpUrlConnectionTransformerFactory());
            }

            if (sensors.isOkHttp()) {
                factories.add(new OkHttpTransformerFactory());
            }

            if (sensors.isHttpClient()) {
                factories.add(new HttpClientTransformerFactory());
            }
        }

        factories.add(new LifecycleTransformerFactory());

        if (hybridOptions.isEnabled()) {
            factories.add(new HybridAppTransformerFactory());
        }

        if (configuration.isLocationMonitoring()) {
            factories.add(new LocationTransformerFactory());
        }

        // generateBuilderConfiguration returns null when auto start is disabled, and that null is
        // passed through to the factory.
        factories.add(new AgentConfigurationTransformerFactory(generateBuilderConfiguration(),
            generatePresetConfiguration()));

        // All seven session replay factories are added together, independent of the user action
        // settings.
        if (configuration.getSessionReplay().isEnabled()) {
            factories.add(new ServiceInitializationTransformerFactory());
            factories.add(new SessionReplayWebViewTransformerFactory());
            factories.add(new SessionReplayScrollTransformerFactory());
            factories.add(new SessionReplayTableReloadTransformerFactory());
            factories.add(new SessionReplayFragmentTransformerFactory());
            factories.add(new SessionReplayCompoundButtonTransformerFactory());
            factories.add(new SessionReplayNavDrawerTransformerFactory());
        }

        return factories;
    }

    /**
     * Returns null when auto start is disabled. A non-null beacon URL selects the SaaS form: the
     * beacon URL is passed as endpoint with the flag true; otherwise the agent path is passed with
     * the flag false.
     */
    AutoStartTransformation.BuilderConfiguration generateBuilderConfiguration() {
        var startOptions = configuration.getAutoStart();
        if (!startOptions.isEnabled()) {
            return null;
        }
        final boolean isSaas = startOptions.getBeaconUrl() != null;
        return new AutoStartTransformation.BuilderConfiguration(startOptions.getApplicationId(),
            (isSaas ? startOptions.getBeaconUrl() : startOptions.getAgentPath()), isSaas);
    }

    PresetConfiguration generatePresetConfiguration() {
        // Web request timing follows the overall web requests switch, not the individual sensor
        // flags.
        var builder = new PresetConfiguration.Builder()
            .withWebRequestTiming(configuration.getWebRequests().isEnabled())
            .withCrashReporting(configuration.isCrashReporting())
            .withUserOptIn(configuration.isUserOptIn())
            .withAutoStart(configuration.getAutoStart().isEnabled())
            .withInstrumentationFlavor(instrumentationFlavor)
            .withSessionReplayEnabled(configuration.getSessionReplay().isEnabled());

        var userActionOptions = configuration.getUserActions();
        // The user action timeout becomes the grace time and maxDuration becomes the wait time.
        builder.withGraceTime(userActionOptions.getTimeout())
            .withWaitTime(userActionOptions.getMaxDuration())
            .withSendEmptyActions(userActionOptions.isEmptyActions())
            .withNamePrivacy(userActionOptions.isNamePrivacy());

        var lifecycleOptions = configuration.getLifecycle();
        // A sensor flag counts only when lifecycle monitoring is enabled: enabled false with
        // activity true gives activity monitoring false.
        builder.withApplicationMonitoring(lifecycleOptions.isEnabled() && lifecycleOptions.getSensors().isApplication())
            .withActivityMonitoring(lifecycleOptions.isEnabled() && lifecycleOptions.getSensors().isActivity());

        var hybridOptions = configuration.getHybridWebView();
        // Domain lists are copied into arrays and passed even when hybrid monitoring is disabled.
        builder.withMonitoredDomains(hybridOptions.getDomains().toArray(new String[] {}))
            .withMonitoredHttpsDomains(hybridOptions.getHttpsDomains().toArray(new String[] {}))
            .withHybridApp(hybridOptions.isEnabled());

        var agentBehaviorOptions = configuration.getAgentBehavior();
        builder.withStartupLoadBalancing(agentBehaviorOptions.isStartupLoadBalancing());

        var behavioralEventsOptions = configuration.getBehavioralEvents();
        builder.withRageTapDetection(behavioralEventsOptions.isDetectRageTaps());

        var debugOptions = configuration.getDebug();
        builder.withCertificateValidation(debugOptions.isCertificateValidation())
            .withDebugLogLevel(debugOptions.isAgentLogging());

        return builder.build();
    }

    /**
     * Transformer factories are selected anew on each call; any exception from the builder
     * propagates to the caller.
     */
    public Instrumentor generateVariantSpecificInstrumentor(ClassResolver classResolver,
                                                            ExclusionManager exclusionManager)
            throws Exception {
        return new Instrumentor.Builder().setClassResolver(classResolver)
            .setTransformerFactories(selectTransformerFactories())
            .setExclusionManager(exclusionManager)
            .build();
    }

}
