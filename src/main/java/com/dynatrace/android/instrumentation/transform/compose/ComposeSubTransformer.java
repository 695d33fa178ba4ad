/*
 * Routes each class to at most one Compose transformation. The first list entry whose
 * exactClassForInstrumentation accepts the class name handles both the class-level and the
 * method-level pass. Classes with no match are left unchanged.
 */
package com.dynatrace.android.instrumentation.transform.compose;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.shared.SubTransformer;

import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class ComposeSubTransformer implements SubTransformer {
    private final String name;
    private final List<ComposeTransformation> transformers;

    public ComposeSubTransformer(String name, List<ComposeTransformation> transformers) {
        this.name = name;
        this.transformers = transformers;
    }

    @Override
    public boolean transformClass(ClassInfo classInfo, ClassNode clNode, ExclusionManager exclusionManager) {
        ComposeTransformation transformer = getTransformer(classInfo);
        // A missing transformer yields false without calling anything, so unmatched classes report
        // no change.
        return transformer != null && transformer.transformClass(clNode);
    }

    @Override
    public boolean transformMethod(ClassInfo classInfo, ClassNode clNode, MethodNode methodNode, ExclusionManager exclusionManager) {
        ComposeTransformation transformer = getTransformer(classInfo);
        return transformer != null && transformer.transformMethod(methodNode);
    }

    @Override
    public boolean shouldBeInstrumented(ClassInfo classInfo) {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    private ComposeTransformation getTransformer(ClassInfo info) {
        // The lookup is repeated on every call, including once per method, and list order sets
        // priority when two transformations accept the same name.
        return transformers.stream()
                .filter(value -> value.exactClassForInstrumentation(info.getName()))
                .findFirst()
                .orElse(null);
    }
}
