/*
 * Exercises the class visitor factory on sample app classes and library classes. Each test shapes
 * a VariantConfiguration through the DSL lambdas and then does one of two things. Either it
 * instruments a class and checks the ordered methods its bytecode calls, or it loads rewritten
 * agent configuration classes through an instrumenting class loader and reads the results by
 * reflection. Together the tests cover user actions, three HTTP stacks, application start, web
 * views, location, auto-start, Gradle properties, session replay, exclusions, switched-off options
 * and worker isolation.
 */
package com.dynatrace.tools.android.transformation;

import static com.dynatrace.tools.android.AgpDriver.calls;
import static com.dynatrace.tools.android.AgpDriver.classData;
import static com.dynatrace.tools.android.AgpDriver.configuration;
import static com.dynatrace.tools.android.AgpDriver.factory;
import static com.dynatrace.tools.android.AgpDriver.instrumentToNode;
import static com.dynatrace.tools.android.AgpDriver.instrumentingLoader;
import static com.dynatrace.tools.android.AgpDriver.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dynatrace.tools.android.AgpDriver;
import com.dynatrace.tools.android.DynatraceGradleProperties;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import androidx.compose.ui.platform.AndroidComposeView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.internal.isolation.IsolatableFactory;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Handle;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;

import sample.App;
import sample.ClickListener;
import sample.DefaultListeners;
import sample.LambdaListeners;
import sample.Views;
import sample.WebRequests;

class DynatraceClassVisitorFactoryTest {

    private static final String CALLBACK = "com/dynatrace/android/callback/Callback";
    private static final String DYNATRACE = "com/dynatrace/android/agent/Dynatrace";
    private static final String INSTRUMENTOR_API = "com/dynatrace/android/internal/api/InstrumentorApi";
    /**
     * Binary-name package prefix with a trailing dot; it serves both as the loader's prefix
     * argument and as the start of the class names loaded.
     */
    private static final String CONF = "com.dynatrace.android.agent.conf.";
    /**
     * Shared by the session replay tests: replay enabled together with user opt-in.
     */
    private static final VariantConfiguration REPLAY = configuration(c -> {
        c.userOptIn(true);
        c.sessionReplay(s -> s.enabled(true));
    });

    @Test
    void userActionsWrapListenersAndLambdaListeners() {
        var config = configuration(c -> {});
        // The original body call sits between the enter call and the exit call. The exit call
        // appears twice in the instruction stream, and the expected list keeps both.
        assertEquals(List.of(CALLBACK + ".onClick_enter", "android/view/View.setTag", CALLBACK + ".onClick_exit", CALLBACK + ".onClick_exit"),
                calls(instrumentToNode(config, ClickListener.class), "onClick"));
        // The lambda's target is replaced by a generated method, named after the index, the
        // enclosing method and the functional interface, which wraps a call to the compiler's
        // lambda$listener$0.
        assertEquals(List.of(CALLBACK + ".onClick_enter", "sample/LambdaListeners.lambda$listener$0", CALLBACK + ".onClick_exit", CALLBACK + ".onClick_exit"),
                calls(instrumentToNode(config, LambdaListeners.class), "instrumented$0$listener$--Landroid-view-View$OnClickListener-"));
    }

    @Test
    void lambdaInInterfaceGetsInterfaceHandle() {
        ClassNode node = instrumentToNode(configuration(c -> {}), DefaultListeners.class);
        // Stays null if listener has no invokedynamic, in which case the asserts below fail.
        Handle handle = null;
        for (AbstractInsnNode insn : node.methods.stream().filter(m -> m.name.equals("listener")).findFirst().get().instructions) {
            if (insn instanceof InvokeDynamicInsnNode) {
                // For a LambdaMetafactory bootstrap, argument 1 is the implementation method
                // handle. If several invokedynamic instructions are present, the last one wins.
                handle = (Handle) ((InvokeDynamicInsnNode) insn).bsmArgs[1];
            }
        }
        assertTrue(handle.getName().startsWith("instrumented$"));
        // The generated method lives in an interface, so the handle must carry the interface flag
        // or linking the call site fails.
        assertTrue(handle.isInterface());
    }

    @Test
    void httpUrlConnectionCallsGoThroughCallback() {
        // URL.openConnection itself is kept, and its result then passes through
        // Callback.openConnection; getResponseCode is routed to Callback instead of the
        // connection.
        assertEquals(List.of("java/net/URL.openConnection", CALLBACK + ".openConnection", CALLBACK + ".getResponseCode"),
                calls(instrumentToNode(configuration(c -> {}), WebRequests.class), "urlConnection"));
    }

    @Test
    void okHttpCallsAndClientConstructionGoThroughOkCallback() {
        var config = configuration(c -> {});
        assertTrue(calls(instrumentToNode(config, WebRequests.class), "okHttp").contains("com/dynatrace/android/callback/OkCallback.execute"));
        // okhttp3 is excluded except for the mandatory client class
        assertTrue(calls(instrumentToNode(config, okhttp3.OkHttpClient.class), "<init>")
                .contains("com/dynatrace/android/callback/OkCallback.newInstance_start"));
        // Other okhttp3 classes are not instrumentable.
        assertFalse(factory(config).isInstrumentable(classData("okhttp3.Request")));
    }

    @Test
    void apacheHttpClientCallsGoThroughHttpClientCallback() {
        // The HttpGet is still constructed normally, then passed to
        // HttpClientCallback.newInstance; execute goes through the callback.
        assertEquals(List.of("org/apache/http/client/methods/HttpGet.<init>", "com/dynatrace/android/callback/HttpClientCallback.newInstance",
                        "com/dynatrace/android/callback/HttpClientCallback.execute"),
                calls(instrumentToNode(configuration(c -> {}), WebRequests.class), "httpClient"));
    }

    @Test
    void applicationWithoutOnCreateGetsOne() {
        // App declares no onCreate, so the added method calls Callback.onCreate first and then the
        // superclass method.
        assertEquals(List.of(CALLBACK + ".onCreate", "android/app/Application.onCreate"),
                calls(instrumentToNode(configuration(c -> {}), App.class), "onCreate"));
    }

    @Test
    void hybridWebViewIsInstrumentedAndCookiesRestored() {
        var config = configuration(c -> c.hybridWebView(h -> h.enabled(true)));
        // The app's own cookie calls stay in place. restoreCookies follows removeAllCookie, and
        // instrumentWebView is called before loadUrl.
        assertEquals(List.of("android/webkit/CookieManager.getInstance", "android/webkit/CookieManager.removeAllCookie", DYNATRACE + ".restoreCookies",
                        DYNATRACE + ".instrumentWebView", "android/webkit/WebView.loadUrl"),
                calls(instrumentToNode(config, Views.class), "web"));
    }

    @Test
    void locationUpdatesAreReported() {
        // The empty listener body gains a single call that reports the location.
        assertEquals(List.of(DYNATRACE + ".setGpsLocation"),
                calls(instrumentToNode(configuration(c -> c.locationMonitoring(true)), Views.class), "onLocationChanged"));
    }

    @Test
    void autoStartBuildsTheConfiguredConfiguration() throws Exception {
        var config = configuration(c -> c.autoStart(s -> {
            s.applicationId("app-id");
            s.beaconUrl("http://localhost/mbeacon");
        }));
        // The agent mode comes out as SAAS for an auto-start setup given an application id and
        // beacon URL, and the preset is filled in too.
        Object configuration = getConfiguration(config);
        assertEquals("app-id", field(configuration, "applicationId"));
        assertEquals("http://localhost/mbeacon", field(configuration, "beaconUrl"));
        assertEquals("SAAS", field(configuration, "agentMode").toString());
        assertNotNull(field(configuration, "preset"));
    }

    @Test
    void manualStartGivesTheImproperConfiguration() throws Exception {
        // With auto-start off, a configuration object is still returned, but with no application
        // id.
        Object configuration = getConfiguration(configuration(c -> c.autoStart(s -> s.enabled(false))));
        assertNotNull(configuration);
        assertNull(field(configuration, "applicationId"));
    }

    @Test
    void presetGetterReturnsTheConfiguredValue() throws Exception {
        // The timeout of 1234 becomes the return value of getGraceTime, replacing the body that
        // returned 500.
        var factory = factory(configuration(c -> c.userActions(u -> u.timeout(1234))));
        Class<?> preset = instrumentingLoader(factory, CONF).loadClass(CONF + "ConfigurationPreset");
        // The class is loaded through the instrumenting loader, so a fresh instance runs the
        // rewritten getter.
        assertEquals(1234, preset.getMethod("getGraceTime").invoke(preset.getConstructor().newInstance()));
    }

    @Test
    void instrumentationFlavorPropertyReachesThePreset() throws Exception {
        Project project = ProjectBuilder.builder().build();
        // The property value "flutter" comes back from the preset getter as the enum constant
        // FLUTTER.
        project.getExtensions().getExtraProperties().set("dynatrace.instrumentationFlavor", "flutter");
        var factory = factory(configuration(c -> {}), new DynatraceGradleProperties.PropertyFactory().fromProject(project).build());
        Class<?> preset = instrumentingLoader(factory, CONF).loadClass(CONF + "ConfigurationPreset");
        assertEquals("FLUTTER", preset.getMethod("getInstrumentationFlavor").invoke(preset.getConstructor().newInstance()).toString());
    }

    @Test
    void sessionReplayComposePropertyInstrumentsComposeLayouts() {
        Project project = ProjectBuilder.builder().build();
        // Setting this property turns on the Compose layout hook without any DSL option.
        project.getExtensions().getExtraProperties().set("dynatrace.instrumentSessionReplayCompose", "true");
        var factory = factory(configuration(c -> {}), new DynatraceGradleProperties.PropertyFactory().fromProject(project).build());
        assertEquals(List.of("com/dynatrace/android/internal/api/compose/InstrumentorComposeApi.onLayoutChange"),
                calls(read(AgpDriver.instrument(factory, AndroidComposeView.class.getName())), "onLayoutChange"));
        // The same class instrumented under the default configuration, without the property, gets
        // no call in onLayoutChange.
        assertEquals(List.of(), calls(instrumentToNode(configuration(c -> {}), AndroidComposeView.class), "onLayoutChange"));
    }

    @Test
    void sessionReplayStartsWithTheApplication() {
        assertTrue(calls(instrumentToNode(REPLAY, App.class), "onCreate").contains(INSTRUMENTOR_API + ".startReplayProcess"));
    }

    @Test
    void sessionReplayTracksWebViews() {
        assertTrue(calls(instrumentToNode(REPLAY, Views.class), "web").contains(INSTRUMENTOR_API + ".trackWebView"));
    }

    @Test
    void sessionReplayTracksScrolling() {
        assertTrue(calls(instrumentToNode(REPLAY, Views.class), "list").contains(INSTRUMENTOR_API + ".setOnScrollListener"));
    }

    @Test
    void sessionReplayTracksTableReloads() {
        assertTrue(calls(instrumentToNode(REPLAY, Views.class), "list").contains(INSTRUMENTOR_API + ".setAdapter"));
    }

    @Test
    void sessionReplayTracksFragments() {
        // The whole body of onViewCreated is the single replay call.
        assertEquals(List.of(INSTRUMENTOR_API + ".fragmentViewCreated"), calls(instrumentToNode(REPLAY, Fragment.class), "onViewCreated"));
    }

    @Test
    void sessionReplayTracksCompoundButtons() {
        // A null listener still leaves a setOnCheckedChangeListener call site, which is routed to
        // the replay API.
        assertEquals(List.of(INSTRUMENTOR_API + ".setOnCheckedChangedListener"), calls(instrumentToNode(REPLAY, Views.class), "button"));
    }

    @Test
    void sessionReplayTracksNavigationDrawers() {
        assertEquals(List.of(INSTRUMENTOR_API + ".onNavigationDrawerOpened"),
                calls(instrumentToNode(REPLAY, DrawerLayout.class), "dispatchOnDrawerOpened"));
    }

    @Test
    void excludeBlockSkipsClassesAndMethodsButNotMandatoryClasses() {
        var config = configuration(c -> {
            c.locationMonitoring(true);
            c.exclude(e -> {
                // OkHttpClient is listed on purpose: an exclusion must not remove it.
                e.classes("sample.ClickListener", "okhttp3.OkHttpClient");
                e.methods("sample.Views.onLocationChanged");
            });
        });
        var factory = factory(config);
        assertFalse(factory.isInstrumentable(classData(ClickListener.class.getName())));
        assertTrue(factory.isInstrumentable(classData("okhttp3.OkHttpClient")));
        // ConfigurationFactory stays instrumentable, while Configuration in the same package does
        // not.
        assertTrue(factory.isInstrumentable(classData(CONF + "ConfigurationFactory")));
        assertFalse(factory.isInstrumentable(classData(CONF + "Configuration")));
        // The method exclusion removes the setGpsLocation call even though location monitoring is
        // on.
        assertEquals(List.of(), calls(instrumentToNode(config, Views.class), "onLocationChanged"));
    }

    @Test
    void optionsSwitchFactoriesOff() {
        var config = configuration(c -> {
            c.userActions(u -> u.enabled(false));
            c.webRequests(w -> w.sensors(s -> s.okHttp(false)));
        });
        // With user actions off, onClick keeps only its original call.
        assertEquals(List.of("android/view/View.setTag"), calls(instrumentToNode(config, ClickListener.class), "onClick"));
        ClassNode webRequests = instrumentToNode(config, WebRequests.class);
        assertFalse(calls(webRequests, "okHttp").contains("com/dynatrace/android/callback/OkCallback.execute"));
        // Switching off the OkHttp sensor leaves the other web request sensors active.
        assertTrue(calls(webRequests, "urlConnection").contains(CALLBACK + ".getResponseCode"));
        // Location monitoring is not turned on here, so onLocationChanged stays empty.
        assertEquals(List.of(), calls(instrumentToNode(config, Views.class), "onLocationChanged"));
    }

    @Test
    void factoryIsIsolatedForAgpsWorker() {
        var factory = factory(configuration(c -> {}));
        // Gradle's IsolatableFactory has to accept the factory, which checks that its state can be
        // isolated for worker execution.
        assertNotNull(((ProjectInternal) AgpDriver.PROJECT).getServices().get(IsolatableFactory.class).isolate(factory));
    }

    private static Object getConfiguration(VariantConfiguration config) throws Exception {
        // getConfiguration is static, so invoke gets a null receiver.
        return instrumentingLoader(factory(config), CONF).loadClass(CONF + "ConfigurationFactory").getMethod("getConfiguration").invoke(null);
    }

    private static Object field(Object object, String name) throws Exception {
        // getField finds only public fields, which the agent's Configuration declares.
        return object.getClass().getField(name).get(object);
    }
}
