/*
 * Shared string constants: the JVM's special method names and the dot-notation names of the agent
 * and callback classes that injected code refers to.
 */
package com.dynatrace.android.instrumentation.util;

public final class Constants {

    /**
     * The JVM names constructors <init> and static initializers <clinit>, so these compare
     * directly against MethodNode.name.
     */
    public static final String CONSTRUCTOR_NAME = "<init>";
    public static final String STATIC_CONSTRUCTOR_NAME = "<clinit>";

    /**
     * These class names use dots; bytecode needs the slash form, which Utils.dotToSlash produces.
     */
    public static final String DYNATRACE = "com.dynatrace.android.agent.Dynatrace";
    public static final String CALLBACK_DYNATRACE = "com.dynatrace.android.callback.Callback";
    public static final String OKCALLBACK_DYNATRACE = "com.dynatrace.android.callback.OkCallback";

    public static final String APACHE_CALLBACK_DYNATRACE = "com.dynatrace.android.callback.HttpClientCallback";

    // SR classes
    public static final String SESSION_REPLAY_INSTRUMENTOR_API = "com.dynatrace.android.internal.api.InstrumentorApi";
    public static final String SESSION_REPLAY_COMPOSE_INSTRUMENTOR_API = "com.dynatrace.android.internal.api.compose.InstrumentorComposeApi";
    public static final String RECYCLER_VIEW_CALLBACK = "com.dynatrace.android.internal.api.recyclerview.callback.RecyclerViewCallback";
    public static final String NESTED_SV_CALLBACK = "com.dynatrace.android.internal.api.nestedscrollview.callback.NestedScrollViewCallback";

    private Constants() {
    }
}
