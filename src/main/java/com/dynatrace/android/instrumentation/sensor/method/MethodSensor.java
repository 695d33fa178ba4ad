package com.dynatrace.android.instrumentation.sensor.method;

/**
 * Selects methods and changes their bodies.
 */
public interface MethodSensor extends MethodFilter, MethodTransformation {
}
