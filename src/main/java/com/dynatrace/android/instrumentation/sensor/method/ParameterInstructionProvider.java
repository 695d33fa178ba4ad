/*
 * Builds load instructions that push a method's local slots onto the operand stack as sensor-call
 * arguments. Each provider appends to the given list, taking startParameterIndex as the slot of
 * the first declared parameter, and andThen chains providers so their loads appear in call order.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import java.util.Objects;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Represents functions that provide parameter access instructions during method transformation
 */
@FunctionalInterface
public interface ParameterInstructionProvider {
    public static ParameterInstructionProvider withThisAndAllParameters(String methodDescriptor) {
        return withThis().andThen(withAllParameters(methodDescriptor));
    }

    public static ParameterInstructionProvider withThis() {
        // Always loads slot 0 and ignores startParameterIndex, so it yields the receiver only in
        // an instance method.
        return (instructions, startParameterIndex) -> instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
    }

    public static ParameterInstructionProvider withAllParameters(String methodDescriptor) {
        return withAllParameters(Type.getArgumentTypes(methodDescriptor));
    }

    public static ParameterInstructionProvider withAllParameters(Type[] types) {
        return (instructions, startParameterIndex) -> {
            // Slots advance by type size because long and double take two; with arguments (JI) and
            // start 1 this emits LLOAD 1 then ILOAD 3.
            int slotCount = startParameterIndex;
            for (Type paramType : types) {
                instructions.add(new VarInsnNode(paramType.getOpcode(Opcodes.ILOAD), slotCount));
                //inc slot
                slotCount += paramType.getSize();
            }
        };
    }

    public static ParameterInstructionProvider withCustomParameter(int opcode, int index) {
        // The index is relative to the first parameter slot: index 2 with start 1 loads slot 3.
        return (instructions, startParameterIndex) -> instructions.add(new VarInsnNode(opcode, startParameterIndex + index));
    }

    void addParameterInstructions(InsnList instructions, int startParameterIndex);

    default ParameterInstructionProvider andThen(ParameterInstructionProvider after) {
        // A null follower fails here, when the chain is composed, not later when instructions are
        // generated.
        Objects.requireNonNull(after);

        return (instructions, startParameterIndex) -> {
            addParameterInstructions(instructions, startParameterIndex);
            after.addParameterInstructions(instructions, startParameterIndex);
        };
    }
}
