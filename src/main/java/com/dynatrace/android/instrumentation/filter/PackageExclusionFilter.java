/*
 * Matches classes in a package and its subpackages by prefix: "a.b" becomes "a.b.", so "a.bc.X"
 * does not match.
 */
package com.dynatrace.android.instrumentation.filter;

public class PackageExclusionFilter implements ClassLevelFilter {

    private final String filterPattern;

    public PackageExclusionFilter(String packageName) {
        filterPattern = packageName + ".";
    }

    @Override
    public boolean filter(String className) {
        return className.startsWith(filterPattern);
    }
}
