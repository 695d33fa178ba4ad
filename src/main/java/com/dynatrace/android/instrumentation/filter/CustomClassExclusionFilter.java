/*
 * Matches class names against a regular expression that is compiled once, in the constructor.
 */
package com.dynatrace.android.instrumentation.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomClassExclusionFilter implements ClassLevelFilter {

    private final Pattern classPattern;

    public CustomClassExclusionFilter(String classRegex) {
        this.classPattern = Pattern.compile(classRegex);
    }

    @Override
    public boolean filter(String className) {
        Matcher classMatcher = classPattern.matcher(className);
        // find() accepts a match anywhere in the name, so "Test" also matches "a.b.MyTest" unless
        // the pattern is anchored.
        return classMatcher.find();
    }
}
