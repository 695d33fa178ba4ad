/*
 * Hooks Dynatrace instrumentation into the Android Transform class pipeline. It consumes class
 * files from the project, subprojects and external libraries, and sees provided-only classes only
 * as references. For each invocation it picks the variant's configuration from a map filled
 * through addVariantSpecificConfiguration. It then hands the work to AgpTransformer along with the
 * boot class path and the instrumentation flavor. The configuration is null when the plugin is
 * disabled, for an androidTest variant, or for an unmatched variant outside strict mode.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.AppExtension;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.transformation.AgpTransformer;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DynatraceTransformer extends Transform {

    private static final Logger logger = LoggerFactory.getLogger(DynatraceTransformer.class.getSimpleName());
  
    private final DynatraceExtension extension;
    private final AppExtension appExtension;
    /**
     * Keyed by variant name; a second entry for the same name replaces the first.
     */
    private final Map<String, VariantConfiguration> variantSpecificConfiguration;
    private final InstrumentationFlavor instrumentationFlavor;

    DynatraceTransformer(final DynatraceExtension extension, final AppExtension appExtension, InstrumentationFlavor instrumentationFlavor) {
        this.extension = extension;
        this.appExtension = appExtension;
        variantSpecificConfiguration = new HashMap<>();
        this.instrumentationFlavor = instrumentationFlavor;
    }

    // unique name for this transformer
    @Override
    public String getName() {
        return "dynatraceTransformer";
    }

    // tell Android framework which kind of artifacts/contents this transformer is able to consume and transform
    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return ImmutableSet.of(QualifiedContent.DefaultContentType.CLASSES);
    }

    // define on which class files this transformer will act
    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        return ImmutableSet.of(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.EXTERNAL_LIBRARIES,
                QualifiedContent.Scope.SUB_PROJECTS);
    }

    // define which class files are only referenced, not transformed
    @Override
    public Set<QualifiedContent.Scope> getReferencedScopes() {
        return ImmutableSet.of(QualifiedContent.Scope.PROVIDED_ONLY);
    }

    // tell Android framework if this transformer knows how to perform its transformations incrementally or not
    @Override
    public boolean isIncremental() {
        // Returning true lets the framework request incremental runs, and transform passes the
        // invocation's own flag on.
        return true;
    }

    /**
     * Used for incremental build
     */
    @Override
    public Map<String, Object> getParameterInputs() {
        // These values are inputs of the transform, so changing the plugin switch, strict mode or
        // flavor makes earlier outputs out of date.
        final Map<String, Object> map = new HashMap<>();
        map.put("isPluginEnabled", extension.isPluginEnabled());
        map.put("isStrictMode", extension.isStrictMode());
        map.put("instrumentationFlavor", instrumentationFlavor);
        return map;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void transform(final TransformInvocation transformInvocation) throws IOException {
        // The configuration is resolved per invocation because the variant name comes from the
        // invocation's context.
        AgpTransformer transformer = new AgpTransformer(determineConfiguration(transformInvocation),
                appExtension.getBootClasspath(), instrumentationFlavor);

        transformer.transform(transformInvocation, transformInvocation.isIncremental());
    }

    public void addVariantSpecificConfiguration(final String name, final VariantConfiguration variantConfiguration) {
        variantSpecificConfiguration.put(name, variantConfiguration);
    }

    /**
     * A map entry wins for any name, even one ending in AndroidTest. Without an entry,
     * debugAndroidTest returns null even in strict mode, while a variant named staging throws in
     * strict mode and returns null otherwise.
     */
    Configuration determineConfiguration(final TransformInvocation transformInvocation) {
        if (!extension.isPluginEnabled()) {
            logger.debug("Dynatrace Android Gradle plugin is disabled");
            return null;
        }

        final String variantName = transformInvocation.getContext().getVariantName();
        final VariantConfiguration myConfiguration = variantSpecificConfiguration.get(variantName);

        if (myConfiguration != null) {
            logger.debug("Variant '{}' will use configuration '{}'", variantName, myConfiguration.getName());
            return myConfiguration;
        } else if (variantName.endsWith("AndroidTest")) {
            logger.debug("Deactivate transformation for androidTest artifacts");
        } else {
            if (extension.isStrictMode()) {
                // This unchecked exception is not caught here and propagates out of transform,
                // failing the build.
                throw new IllegalArgumentException("Variant '" + variantName + "' has no matching configuration");
            }
            logger.debug("Variant '{}' has no matching configuration", variantName);
        }

        return null;
    }
}
