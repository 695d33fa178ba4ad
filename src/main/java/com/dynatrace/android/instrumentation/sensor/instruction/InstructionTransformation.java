/*
 * Callback that changes one method-call instruction, given together with the method that contains
 * it.
 */
package com.dynatrace.android.instrumentation.sensor.instruction;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

@FunctionalInterface
public interface InstructionTransformation {
    void transform(MethodNode methodNode, MethodInsnNode instruction);
}
