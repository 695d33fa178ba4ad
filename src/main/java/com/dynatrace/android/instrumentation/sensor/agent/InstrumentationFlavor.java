/*
 * Flavor values whose names are mapped to agent enum constant names.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

public enum InstrumentationFlavor {
    PLAIN,
    XAMARIN,
    CORDOVA,
    FLUTTER,
    REACT_NATIVE,
    MAUI
}
