/*
 * Matches a method when three regular expressions, each compiled once up front, find a match in
 * the class name, the method name and the method descriptor respectively.
 */
package com.dynatrace.android.instrumentation.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomMethodExclusionFilter implements MethodLevelFilter {

    private final Pattern classPattern;
    private final Pattern methodPattern;
    private final Pattern descPattern;

    public CustomMethodExclusionFilter(String classRegex, String methodRegex, String descRegex) {
        // Pattern.compile throws PatternSyntaxException on an invalid expression, so a bad rule
        // fails here rather than during matching.
        this.classPattern = Pattern.compile(classRegex);
        this.methodPattern = Pattern.compile(methodRegex);
        this.descPattern = Pattern.compile(descRegex);
    }

    @Override
    public boolean filter(String className, String methodName, String methodDescription) {

        Matcher classMatcher = classPattern.matcher(className);
        Matcher methodMatcher = methodPattern.matcher(methodName);
        Matcher descMatcher = descPattern.matcher(methodDescription);

        // All three must match. Each uses find(), so a pattern such as ".*" leaves that part
        // unconstrained.
        return classMatcher.find() && methodMatcher.find() && descMatcher.find();
    }
}
