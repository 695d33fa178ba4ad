/*
 * Decides whether classes, methods and call sites are left out of instrumentation by running
 * class-level and method-level filters, with a set of mandatory class names overriding every
 * exclusion. filterClass checks the class-file filters and then the class filters. filterMethod
 * checks only the method filters. filterInvokeInstruction checks the class filters and then the
 * method filters, but not the class-file filters. Filters can be added after construction, so
 * callers should register all of them before querying.
 */
package com.dynatrace.android.instrumentation.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExclusionManager {

    private static final Logger logger = LoggerFactory.getLogger("ExclusionManager");

    private final List<ClassLevelFilter> classFileFilter;
    private final List<ClassLevelFilter> classFilter;
    private final List<MethodLevelFilter> methodFilter;
    /**
     * Names in this set win over any matching filter in all three checks.
     */
    private final Set<String> alwaysIncludeClasses = new HashSet<>();

    public ExclusionManager(List<ClassLevelFilter> classFilter, List<MethodLevelFilter> methodFilter) {
        this.classFilter = classFilter;
        this.methodFilter = methodFilter;
        // Class-file filters start empty and are filled only through addClassFileFilter.
        classFileFilter = new ArrayList<>();
    }

    public void addMandatoryClasses(List<String> mandatoryClasses) {
        alwaysIncludeClasses.addAll(mandatoryClasses);
    }

    public void addClassFilter(List<ClassLevelFilter> excludeClasses) {
        // Appends to the list object passed to the constructor, so the caller's list grows too and
        // must be modifiable.
        classFilter.addAll(excludeClasses);
    }

    public void addClassFileFilter(List<ClassLevelFilter> excludeClasses) {
        classFileFilter.addAll(excludeClasses);
    }

    public boolean filterClass(String className) {
        // exclude class file
        Optional<ClassLevelFilter> result = Stream.concat(classFileFilter.stream(), classFilter.stream())
                .filter(filter -> filter.filter(className)).findFirst();
        // The mandatory check comes after matching, so a mandatory class is still evaluated but is
        // never excluded or logged.
        if (result.isPresent() && !alwaysIncludeClasses.contains(className)) {
            logExclusion(className);
            return true;
        }
        return false;
    }

    public boolean filterMethod(String className, String methodName, String methodDescription) {
        for (MethodLevelFilter excludeFilter : methodFilter) {
            if (excludeFilter.filter(className, methodName, methodDescription)) {
                // Returns on the first matching filter without checking the rest, because no later
                // filter could exclude a mandatory class.
                if (alwaysIncludeClasses.contains(className)) {
                    return false;
                }
                logExclusion(className + "#" + methodName + methodDescription);
                return true;
            }
        }
        return false;
    }

    public boolean filterInvokeInstruction(String className, String methodName, String methodDescription) {
        boolean shouldExclude = false;
        // apply class exclusion rules
        for (ClassLevelFilter filter : classFilter) {
            if (filter.filter(className)) {
                shouldExclude = true;
                break;
            }
        }
        // apply method exclusion rules if previous step didn't already exclude this method
        if (!shouldExclude){
            for (MethodLevelFilter excludeFilter : methodFilter) {
                if (excludeFilter.filter(className, methodName, methodDescription)) {
                    shouldExclude = true;
                    break;
                }
            }
        }
        // The mandatory set is applied last, so a listed class is kept even when a filter matched
        // it.
        return shouldExclude && !alwaysIncludeClasses.contains(className);
    }

    private void logExclusion(String name) {
        logger.debug("excluded {} from instrumentation", name);
    }
}
