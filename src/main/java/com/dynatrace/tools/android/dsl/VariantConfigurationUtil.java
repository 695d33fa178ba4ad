/*
 * Static helpers that pick, copy and read variant configurations. A variant name is checked
 * against each configuration's regex filter in the extension's list order, the first match wins,
 * and that configuration's exclude settings become an ExclusionManager.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VariantConfigurationUtil {

    private VariantConfigurationUtil() {
    }

    private static boolean matchesVariantFilter(VariantConfiguration variantConfiguration, String name) {
        String variantFilter = variantConfiguration.getVariantFilter();
        if (variantFilter == null) {
            return true;
        } else {
            // The filter is compiled on each call and matched with find(), so it can match
            // anywhere in the name: "Release" matches "freeRelease", but "^release$" does not. An
            // invalid pattern throws PatternSyntaxException.
            Pattern pattern = Pattern.compile(variantFilter);
            Matcher matcher = pattern.matcher(name);
            return matcher.find();
        }
    }

    public static Optional<VariantConfiguration> determineVariantConfiguration(DynatraceExtension extension, String variantName) {
        // Returns an empty Optional when nothing matches. A configuration without a filter matches
        // every name, so entries listed after it are never chosen.
        return extension.getOrderedConfigList()
            .stream()
            .filter(variantConfiguration -> matchesVariantFilter(variantConfiguration, variantName))
            .findFirst();
    }

    public static VariantConfiguration copy(VariantConfiguration variantConfiguration) {
        return new VariantConfiguration(variantConfiguration);
    }

    public static ExclusionManager generateExclusionManager(VariantConfiguration variantConfiguration) {
        ExcludeOptions excludeOptions = variantConfiguration.getExclude();
        return new ExclusionManager(excludeOptions.getClassLevelFilter(), excludeOptions.getMethodLevelFilter());
    }
}
