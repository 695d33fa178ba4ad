package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.tree.MethodNode;

/**
 * Returns nothing, so all changes go into methodNode itself.
 */
@FunctionalInterface
public interface MethodTransformation {
    /**
     * startParameterIndex is the local slot of the first parameter: 0 for static methods, 1 otherwise.
     */
    void transformMethod(MethodNode methodNode, int startParameterIndex);
}
