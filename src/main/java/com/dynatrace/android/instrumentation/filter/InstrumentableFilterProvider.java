/*
 * Static helpers that build the lists the managers consume: a fixed default set of class
 * exclusions, plus the class-file exclusions and mandatory class names collected from each
 * transformer factory in list order.
 */
package com.dynatrace.android.instrumentation.filter;

import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class InstrumentableFilterProvider {

    private InstrumentableFilterProvider() {
    }

    public static List<ClassLevelFilter> defaultFilters() {
        List<ClassLevelFilter> filters = new ArrayList<>();
        // Package filters match the package name plus a dot, so subpackages are excluded too, but
        // a package whose name merely begins with the same text is not.
        filters.add(new PackageExclusionFilter("com.dynatrace.android"));
        filters.add(new PackageExclusionFilter("com.google.firebase.perf"));
        filters.add(new PackageExclusionFilter("com.google.android.gms.internal.firebase-perf"));
        filters.add(className -> className.endsWith("package-info"));
        filters.add(className -> className.endsWith("module-info"));
        // The root locale keeps the lowercasing independent of the machine's language, and this
        // check catches META-INF entries in any letter case.
        filters.add(className -> className.toLowerCase(Locale.ROOT).startsWith("meta-inf"));
        return filters;
    }

    public static List<ClassLevelFilter> transformerFilters(List<TransformerFactory> factories) {
        List<ClassLevelFilter> filters = new ArrayList<>();
        for (TransformerFactory factory : factories) {
            filters.addAll(factory.excludeClassFiles());
        }
        return filters;
    }

    public static List<String> mandatoryClasses(List<TransformerFactory> factories) {
        List<String> classes = new ArrayList<>();
        for (TransformerFactory factory : factories) {
            classes.addAll(factory.mandatoryClasses());
        }
        return classes;
    }
}
