/*
 * Predicate deciding from class info, method name, descriptor and the class exclusion flag whether
 * a method gets instrumented.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.ClassInfo;

@FunctionalInterface
public interface MethodFilter {
    public boolean matchMethod(ClassInfo classInfo, String methodName, String methodDesc, boolean isClassExcluded);
}
