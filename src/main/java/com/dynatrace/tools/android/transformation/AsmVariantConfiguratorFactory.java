/*
 * Hides the difference between two AGP API shapes behind one interface, so callers register the
 * class visitor factory and the frames mode the same way on either. The version check runs once
 * for each configurator created. The returned object holds no state and forwards each call
 * straight to the variant.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationParameters;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.Variant;
import com.dynatrace.tools.android.AgpVersion;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Picks how the ASM class visitor is registered: from AGP 7.2 through the variant's
 * Instrumentation, on AGP 7.0 and 7.1 through the variant's own methods.
 */
public class AsmVariantConfiguratorFactory {

    /**
     * Lowest version routed through getInstrumentation(). Compared with compareTo, so 7.2 and 8.0
     * both qualify while 7.1 does not.
     */
    private static final AgpVersion INSTRUMENTATION_API_VERSION = new AgpVersion(7, 2);

    /**
     * Mirrors the two registration calls with the same parameters, so both API shapes share one
     * signature.
     */
    public interface AsmVariantConfigurator {
        <P extends InstrumentationParameters> void transformClassesWith(Variant variant,
                                                                        Class<? extends AsmClassVisitorFactory<P>> factoryClass,
                                                                        InstrumentationScope scope,
                                                                        Function1<P, Unit> parametersConfig);

        void setAsmFramesComputationMode(Variant variant, FramesComputationMode mode);
    }

    public AsmVariantConfigurator createAsmVariantConfigurator(AgpVersion agpVersion) {
        // compareTo checks major first: 8.0 against 7.2 gives a positive result and picks this
        // branch, while 7.1 gives a negative one and falls through.
        if (agpVersion.compareTo(INSTRUMENTATION_API_VERSION) >= 0) {
            return new AsmVariantConfigurator() {
                @Override
                public <P extends InstrumentationParameters> void transformClassesWith(
                        Variant variant, Class<? extends AsmClassVisitorFactory<P>> factoryClass,
                        InstrumentationScope scope, Function1<P, Unit> parametersConfig) {
                    variant.getInstrumentation().transformClassesWith(factoryClass, scope, parametersConfig);
                }

                @Override
                public void setAsmFramesComputationMode(Variant variant, FramesComputationMode mode) {
                    variant.getInstrumentation().setAsmFramesComputationMode(mode);
                }
            };
        }
        // Older path: calls the same operations directly on Variant, where they are marked
        // deprecated, hence the suppressed warnings.
        return new AsmVariantConfigurator() {
            @Override
            @SuppressWarnings("deprecation")
            public <P extends InstrumentationParameters> void transformClassesWith(
                    Variant variant, Class<? extends AsmClassVisitorFactory<P>> factoryClass,
                    InstrumentationScope scope, Function1<P, Unit> parametersConfig) {
                variant.transformClassesWith(factoryClass, scope, parametersConfig);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void setAsmFramesComputationMode(Variant variant, FramesComputationMode mode) {
                variant.setAsmFramesComputationMode(mode);
            }
        };
    }
}
