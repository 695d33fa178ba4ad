package com.dynatrace.android.instrumentation.shared;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public interface SubTransformer {

    public String getName();

    /**
     * Method to determine if the classInfo should be instrumented
     *
     * @param classInfo - classinfo of the class which is inspected
     */
    public boolean shouldBeInstrumented(ClassInfo classInfo);

    /**
     * Returns whether the class node was changed.
     */
    public boolean transformClass(ClassInfo classInfo, ClassNode classNode, ExclusionManager filterManager);

    public boolean transformMethod(ClassInfo classInfo, ClassNode classNode, MethodNode methodNode, ExclusionManager filterManager);
}
