package com.dynatrace.android.instrumentation;

/**
 * Interface used to resolve class details
 */
public interface ClassResolver {
    /**
     * Never null in the shown implementation: unknown classes come back as an incomplete info.
     */
    ClassInfo resolveClass(String className);
}
