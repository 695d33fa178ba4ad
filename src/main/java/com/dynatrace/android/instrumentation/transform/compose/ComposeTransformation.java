/*
 * Describes a Compose rewrite that is selected by class name through exactClassForInstrumentation;
 * both transform hooks return whether they changed the given node.
 */
package com.dynatrace.android.instrumentation.transform.compose;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public interface ComposeTransformation {
    boolean transformClass(ClassNode clNode);
    boolean transformMethod(MethodNode methodNode);
    boolean exactClassForInstrumentation(String className);
}
