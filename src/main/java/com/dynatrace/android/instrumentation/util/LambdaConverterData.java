/*
 * Pairs the synthetic method built by Utils.extractLambdaIntoExtraMethod with the call instruction
 * inside it, so callers can reach that instruction without searching the method's instruction
 * list.
 */
package com.dynatrace.android.instrumentation.util;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class LambdaConverterData {
    private final MethodNode methodNode;
    private final MethodInsnNode methodInsnNode;

    public LambdaConverterData(final MethodNode methodNode, final MethodInsnNode methodInsnNode) {
        this.methodNode = methodNode;
        this.methodInsnNode = methodInsnNode;
    }

    public MethodNode getMethodNode() {
        return methodNode;
    }

    public MethodInsnNode getMethodInsnNode() {
        return methodInsnNode;
    }
}
