package com.dynatrace.android.instrumentation.filter;

/**
 * Excludes classes by their dotted name.
 */
@FunctionalInterface
public interface ClassLevelFilter {
    /**
     * Returns true when the class is excluded.
     */
    boolean filter(String className);
}
