package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.ClassInfo;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * InstructionSensor implementation which is instantiated with filter and transformation which is executed on a match.
 */
public class InstructionSensorImpl implements InstructionSensor {
    /**
     * The matching rule and the change are passed in separately, so subclasses only supply
     * lambdas.
     */
    private final InstructionFilter instructionFilter;
    private final InstructionTransformation instructionTransformation;

    /**
     * @param instructionFilter         a filter to select the instruction
     * @param instructionTransformation the transformation to apply when a match is detected
     */
    public InstructionSensorImpl(
            InstructionFilter instructionFilter, InstructionTransformation instructionTransformation) {
        this.instructionFilter = instructionFilter;
        this.instructionTransformation = instructionTransformation;
    }

    /**
     * @return true if instruction can be instrumented
     */
    @Override
    public boolean matchInstruction(ClassInfo owner, String name, String desc) {
        return instructionFilter.matchInstruction(owner, name, desc);
    }

    /**
     * Transforms instruction.
     *
     * @param methodNode  {@link MethodNode} method to be transformed
     * @param instruction {@link MethodInsnNode} to be transformed
     */
    @Override
    public void transform(MethodNode methodNode, MethodInsnNode instruction) {
        instructionTransformation.transform(methodNode, instruction);
    }
}
