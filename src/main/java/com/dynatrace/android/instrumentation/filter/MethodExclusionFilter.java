/*
 * Matches a method by the exact text "class.method" and ignores the descriptor, so every overload
 * of the named method matches.
 */
package com.dynatrace.android.instrumentation.filter;

public class MethodExclusionFilter implements MethodLevelFilter {

    private final String filter;

    public MethodExclusionFilter(String methodName) {
        filter = methodName;
    }

    @Override
    public boolean filter(String fullClassName, String methodName, String methodDescription) {
        String fullMethodName = fullClassName + "." + methodName;
        return fullMethodName.equals(filter);
    }
}
