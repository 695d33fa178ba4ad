/*
 * Replaces each call whose name and descriptor match origMethod with an INVOKESTATIC of
 * instrMethod; the owner class is not checked. The static method consumes the same stack values as
 * the original call. So for a non-static original, its descriptor must take the receiver first and
 * then the original arguments.
 */
package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.MethodInstruction;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class ReplaceInstructionSensor extends InstructionSensorImpl {

    public ReplaceInstructionSensor(MethodInstruction origMethod, MethodInstruction instrMethod) {
        // InsnList.set swaps the node in place, so the instructions around the call stay where
        // they are and only the call itself changes.
        super((owner, name, desc) -> name.equals(origMethod.getMethodName()) && desc.equals(origMethod.getMethodDescriptor()),
              (MethodNode methodNode, MethodInsnNode instruction) -> methodNode.instructions.set(instruction,
                                                                                                        new MethodInsnNode(
                                                                                                                Opcodes.INVOKESTATIC,
                                                                                                                instrMethod.getClassName(),
                                                                                                                instrMethod.getMethodName(),
                                                                                                                instrMethod.getMethodDescriptor(),
                                                                                                                /* isInterface= */ false)));
    }
}
