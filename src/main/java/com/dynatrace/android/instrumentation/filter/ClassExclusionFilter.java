/*
 * Matches one exact class name and also its nested classes, whose names begin with that name
 * followed by "$".
 */
package com.dynatrace.android.instrumentation.filter;

public class ClassExclusionFilter implements ClassLevelFilter {

    private final String filterPattern;
    private final String innerClassPattern;

    public ClassExclusionFilter(String className) {
        filterPattern = className;
        // Adding "$" lets Foo match Foo$Inner while keeping FooBar from matching.
        innerClassPattern = className + "$";
    }

    @Override
    public boolean filter(String className) {
        return className.equals(filterPattern) || className.startsWith(innerClassPattern);
    }
}
