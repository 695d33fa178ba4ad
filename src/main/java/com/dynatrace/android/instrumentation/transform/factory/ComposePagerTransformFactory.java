/*
 * Creates a Compose sub-transformer for pager classes with two transformations: the pager one,
 * configured by the masking flag, and the pager-state one, which takes no arguments.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.compose.ComposePagerStateTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposePagerTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.compose.ComposeSubTransformer;
import com.dynatrace.android.instrumentation.transform.compose.ComposeTransformation;

import java.util.ArrayList;
import java.util.List;

public class ComposePagerTransformFactory implements TransformerFactory {
    /**
     * Passed only to ComposePagerTransformation; the state transformation does not receive it.
     */
    private final boolean isMasking;

    public ComposePagerTransformFactory(boolean isMasking) {
        this.isMasking = isMasking;
    }

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<ComposeTransformation> transformations = new ArrayList<>();
        // Order matters because ComposeSubTransformer uses the first transformation that accepts a
        // class name.
        transformations.add(new ComposePagerTransformation(isMasking));
        transformations.add(new ComposePagerStateTransformation());
        return new ComposeSubTransformer("ComposePagerTransformFactory", transformations);
    }
}
