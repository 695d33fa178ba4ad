/*
 * Drives instrumentation of build artifacts, generic over the build system's transform input type
 * T. The public transform resolves the configuration and treats a disabled one like a missing one.
 * The protected overload then clears outputs for a non-incremental run and hands the input to the
 * artifact transformer with either a pass-through handler or an instrumenting one. Subclasses
 * supply the configuration, output deletion, class path, flavor and the artifact transformer.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.ClassLoaderClassResolver;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.ExcludeOptions;
import com.dynatrace.tools.android.classpath.ClassPathAnalyzer;
import com.dynatrace.tools.android.transformation.BuildHandler;
import com.dynatrace.tools.android.transformation.InstrumentedBuild;
import com.dynatrace.tools.android.transformation.NonInstrumentedBuild;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTransformer<T> {

    private static final Logger logger = LoggerFactory.getLogger(BaseTransformer.class.getSimpleName());

    /**
     * A null result is accepted and leads to the non-instrumented path.
     */
    protected abstract Configuration determineConfiguration(T transformData);

    protected abstract void deleteOutputFiles(T transformData) throws IOException;

    protected abstract Supplier<URL[]> getClassPathGenerator(T transformData);

    protected abstract BuildArtifactTransformer<T> generateBuildArtifactTransformer(BuildHandler buildHandler,
                                                                                    boolean isIncremental);


    public void transform(T transformData, boolean isIncremental) throws InstrumentationException, IOException {
        Configuration configuration = determineConfiguration(transformData);
        if (configuration != null) {
            logger.debug("{}", configuration);
            // A disabled configuration is dropped to null here, so the overload below takes the
            // same path as when no configuration exists.
            if (!configuration.isEnabled()) {
                logger.debug("Instrumentation is disabled");
                configuration = null;
            }
        }

        final String txtIncremental = isIncremental ? "incremental" : "non-incremental";
        logger.debug("Start " + txtIncremental + " transformation");

        transform(transformData, isIncremental, configuration);
    }

    protected void transform(T transformData, boolean isIncremental, Configuration configuration)
            throws InstrumentationException, IOException {
        // A full run starts from empty output so files from an earlier run cannot remain beside
        // new ones; incremental runs keep existing outputs.
        if (!isIncremental) {
            logger.debug("Delete all files for non-incremental build");
            deleteOutputFiles(transformData);
        }

        // Without a configuration the inputs still go through the artifact transformer, but with a
        // NonInstrumentedBuild handler instead of an instrumentor.
        if (configuration == null) {
            generateBuildArtifactTransformer(new NonInstrumentedBuild(), isIncremental).handleTransformation(
                    transformData);
        } else {
            Supplier<URL[]> classPathGenerator = getClassPathGenerator(transformData);
            // The class loader has a null parent, so only the generated class path URLs are
            // visible, not the plugin's own classes. Try-with-resources closes it afterwards, so
            // all work using the resolver built on it must finish inside this block.
            try (final URLClassLoader classLoader = URLClassLoader.newInstance(classPathGenerator.get(), null)) {
                logger.debug("classLoader content " + Arrays.toString(classLoader.getURLs()));

                // The class path is verified before any instrumentor is built, with the session
                // replay setting deciding what is checked.
                new ClassPathAnalyzer(classLoader).verifyClassPath(configuration.getSessionReplay().isEnabled());

                final ExcludeOptions excludeOptions = configuration.getExclude();
                final ExclusionManager exclusionManager = new ExclusionManager(excludeOptions.getClassLevelFilter(),
                        excludeOptions.getMethodLevelFilter());

                logger.debug("Setup instrumentor using configuration {}", configuration);

                final Instrumentor instrumentor;
                // Any failure while building the instrumentor is wrapped in an
                // InstrumentationException that keeps the cause.
                try {
                    instrumentor = new InstrumentorConfigurator(configuration, getInstrumentationFlavor(transformData), false)
                            .generateVariantSpecificInstrumentor(new ClassLoaderClassResolver(classLoader),
                                    exclusionManager);
                } catch (Exception e) {
                    throw new InstrumentationException(
                            "Unable to instantiate instrumentor. Please open a support ticket", e);
                }

                generateBuildArtifactTransformer(new InstrumentedBuild(instrumentor), isIncremental)
                        .handleTransformation(transformData);
            }
        }
    }

    protected abstract InstrumentationFlavor getInstrumentationFlavor(T transformData);
}
