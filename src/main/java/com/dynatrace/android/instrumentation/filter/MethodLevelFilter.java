package com.dynatrace.android.instrumentation.filter;

/**
 * Excludes methods by dotted class name, method name and descriptor.
 */
@FunctionalInterface
public interface MethodLevelFilter {
    /**
     * Returns true when the method is excluded.
     */
    boolean filter(String className, String methodName, String methodDescription);
}
