/*
 * Matches call instructions by method name, or by name plus descriptor, and inserts the code built
 * by an InstructionFactory directly after each matched call.
 */
package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class InsertAfterInstructionSensor extends InstructionSensorImpl {

    public InsertAfterInstructionSensor(String methodName, TransformerUtils.InstructionFactory insnFactory) {
        // The owner and descriptor are ignored here, so every overload with this name matches.
        super((owner, name, desc) -> name.equals(methodName),
              convert(insnFactory));
    }

    public InsertAfterInstructionSensor(MethodInstruction method, TransformerUtils.InstructionFactory insnFactory) {
        super((owner, name, desc) -> name.equals(method.getMethodName()) && desc.equals(method.getMethodDescriptor()),
              convert(insnFactory));
    }

    /**
     * Each match gets a fresh InsnList filled by the factory, because ASM moves the nodes out of a
     * list when it is inserted, leaving the list empty.
     */
    private static InstructionTransformation convert(TransformerUtils.InstructionFactory insnFactory) {
        return (MethodNode methodNode, MethodInsnNode instruction) -> {
            InsnList list = new InsnList();
            insnFactory.create(list);
            methodNode.instructions.insert(instruction, list);
        };
    }
}
