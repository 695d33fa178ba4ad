/*
 * AGP calls isInstrumentable and createClassVisitor with the parameters set at registration. Both
 * rebuild an InstrumentorConfigurator from those parameters on every call instead of caching it.
 * createClassVisitor buffers the class into a tree, runs the instrumentor at visitEnd and replays
 * the changed tree into the next visitor. isInstrumentable decides through class-level filters
 * alone.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.InstrumentableClassManager;
import com.dynatrace.android.instrumentation.filter.InstrumentableFilterProvider;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.tools.android.InstrumentationException;
import com.dynatrace.tools.android.InstrumentorConfigurator;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.instrumentation.ClassContextClassResolver;

import java.util.List;

import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.tree.ClassNode;

/**
 * AGP 7+ entry point: AGP asks it per class whether the class is instrumentable and, if so, for a
 * visitor that runs the variant's Instrumentor on the whole class before handing it on.
 */
public abstract class DynatraceClassVisitorFactory implements AsmClassVisitorFactory<DynatraceClassVisitorFactory.Parameters> {

    /**
     * Marked as inputs, so their values take part in Gradle's up-to-date checks.
     */
    public interface Parameters extends InstrumentationParameters {
        @Input
        Property<VariantConfiguration> getVariantConfiguration();

        @Input
        Property<InstrumentationFlavor> getInstrumentationFlavor();

        @Input
        Property<Boolean> getSessionReplayComposeIsInstrumentable();
    }

    private InstrumentorConfigurator createConfigurator() {
        // get() on an unset Property throws, so all three properties must be set when the factory
        // is registered.
        Parameters parameters = getParameters().get();
        return new InstrumentorConfigurator(parameters.getVariantConfiguration().get(),
                parameters.getInstrumentationFlavor().get(), parameters.getSessionReplayComposeIsInstrumentable().get());
    }

    @Override
    public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor next) {
        VariantConfiguration configuration = getParameters().get().getVariantConfiguration().get();
        final Instrumentor instrumentor;
        try {
            // The resolver reads other classes through AGP's ClassContext, and the exclusion
            // manager comes from the same variant configuration.
            instrumentor = createConfigurator().generateVariantSpecificInstrumentor(
                    new ClassContextClassResolver(classContext), VariantConfigurationUtil.generateExclusionManager(configuration));
        } catch (Exception e) {
            // Any failure is wrapped in the unchecked InstrumentationException so it can leave
            // this method, which declares no checked exceptions.
            throw new InstrumentationException("Unable to instantiate instrumentor. Please open a support ticket", e);
        }
        // Extending ClassNode collects the whole class before anything is instrumented, so the
        // instrumentor works on the complete tree.
        return new ClassNode(getInstrumentationContext().getApiVersion().get()) {
            @Override
            public void visitEnd() {
                // The tree is complete once visitEnd is reached. Instrumenting before accept(next)
                // means the next visitor sees only the changed class.
                super.visitEnd();
                instrumentor.instrument(this);
                accept(next);
            }
        };
    }

    /**
     * Default and factory exclusions plus the exclude block's class rules; mandatory classes of
     * the selected factories always stay instrumentable.
     */
    @Override
    public boolean isInstrumentable(ClassData classData) {
        // Factory selection is repeated on every call, from the same parameters createClassVisitor
        // uses.
        List<TransformerFactory> factories = createConfigurator().selectTransformerFactories();
        // The returned list must be modifiable, because the factory and exclude filters are
        // appended to it.
        List<ClassLevelFilter> filters = InstrumentableFilterProvider.defaultFilters();
        filters.addAll(InstrumentableFilterProvider.transformerFilters(factories));
        filters.addAll(getParameters().get().getVariantConfiguration().get().getExclude().getClassLevelFilter());
        return new InstrumentableClassManager(filters, InstrumentableFilterProvider.mandatoryClasses(factories))
                .isInstrumentable(classData.getClassName());
    }
}
