package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;

import java.util.function.Function;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Callbacks inserted before an instruction. The arguments for the instruction method are preserved
 * on the stack and reloaded for the instrumentation callback.
 *
 * If the instruction is to a non-static method, additionally, the callee ("this") is part of the
 * arguments that will be preserved on the stack and reloaded for the instrumentation callback.
 *
 * For a non-static instruction the first instrumentation callback argument is the callee. The remaining callback
 * arguments will be the arguments of the instruction method in the order they appear in the
 * descriptor.
 */
public class InsertBeforeInstructionSensor implements InstructionSensor {
    /**
     * 64K, the ceiling used for local slots; passing it aborts instrumentation of the method.
     */
    private static final int MAX_LOCALS = 1024 * 64;
    private final MethodInstruction origMethod;
    private final Type type;
    private final Function<Integer, InsnList> instructionFactory;

    public InsertBeforeInstructionSensor(MethodInstruction origMethod, MethodInstruction instrMethod) {
        this(origMethod, new CallbackWithAllStackValuesFactory(instrMethod));
    }

    /**
     * @param instructionFactory: integer value is the index of the first argument for the instructionMethod
     */
    public InsertBeforeInstructionSensor(MethodInstruction origMethod, Function<Integer, InsnList> instructionFactory) {
        this.origMethod = origMethod;
        this.type = Type.getType(origMethod.getMethodDescriptor());
        this.instructionFactory = instructionFactory;
    }

    private static void preserveStackValue(MethodNode methodNode, InsnList instructions, Type currentArgument) {
        // Category-2 values (long, double) take two slots, so the size is added before comparing
        // with the limit.
        if (methodNode.maxLocals + currentArgument.getSize() >= MAX_LOCALS) {
            throw new UnableToInstrumentException("exceeded max value for locals from method " + methodNode.name + " " + methodNode.desc);
        }

        VarInsnNode storeInstr = new VarInsnNode(currentArgument.getOpcode(Opcodes.ISTORE), methodNode.maxLocals);
        instructions.insert(storeInstr);
        VarInsnNode loadInstr = new VarInsnNode(currentArgument.getOpcode(Opcodes.ILOAD), methodNode.maxLocals);
        instructions.add(loadInstr);
        methodNode.maxLocals = methodNode.maxLocals + currentArgument.getSize();
    }

    @Override
    public boolean matchInstruction(ClassInfo owner, String name, String desc) {
        return name.equals(origMethod.getMethodName()) && desc.equals(type.getDescriptor());
    }

    /**
     * Preserves the stack values so that the instrumentation callback gets the correct values.
     * Callback gets the instance as the first parameter and the arguments thereafter in the correct order.
     */
    @Override
    public void transform(MethodNode methodNode, MethodInsnNode instructionNode) {
        InsnList instructions = new InsnList();
        // Captured before preservation, so it is the slot of the first preserved value (the callee
        // when non-static), which the factory loads from.
        int startParameterIndex = methodNode.maxLocals;
        AbstractInsnNode firstLoadInstr = null;

        if (origMethod.getOpcode() != Opcodes.INVOKESTATIC) {
            preserveStackValue(methodNode, instructions, Type.getObjectType(origMethod.getClassName()));
            firstLoadInstr = instructions.getLast();
        }

        for (Type currentArgument : type.getArgumentTypes()) {
            preserveStackValue(methodNode, instructions, currentArgument);
            if (firstLoadInstr == null) {
                firstLoadInstr = instructions.getLast();
            }
        }
        if (firstLoadInstr == null) {
            // This is a method without any params, so just put the instr before the instruction
            // and do not store anything (static method)
            firstLoadInstr = instructionNode;
        } else {
            // Stores and reloads are spliced in just before the call, so the call still gets its
            // stack unchanged.
            methodNode.instructions.insertBefore(instructionNode, instructions);
        }
        InsnList callbackInstrs = instructionFactory.apply(startParameterIndex);
        // The callback goes between the stores and the reloads, where all values sit in locals and
        // the stack is as it was before the pushes.
        methodNode.instructions.insertBefore(firstLoadInstr, callbackInstrs);
    }

    /**
     * Loads consecutive locals from the start index according to the callback's own descriptor, so
     * that descriptor must list the preserved values in the same order and with the same types.
     */
    static class CallbackWithAllStackValuesFactory implements Function<Integer, InsnList> {
        private final MethodInstruction instrMethod;

        CallbackWithAllStackValuesFactory(MethodInstruction instrMethod) {
            this.instrMethod = instrMethod;
        }

        @Override
        public InsnList apply(Integer startParameterIndex) {
            Type instrMethodType = Type.getType(instrMethod.getMethodDescriptor());
            InsnList instructions = new InsnList();
            int slotCount = startParameterIndex;
            for (Type instrParameter : instrMethodType.getArgumentTypes()) {
                instructions.add(new VarInsnNode(instrParameter.getOpcode(Opcodes.ILOAD), slotCount));
                slotCount = slotCount + instrParameter.getSize();
            }
            String instrOwner = instrMethod.getClassName();
            String instrMethodName = instrMethod.getMethodName();
            String instrDescriptor = instrMethod.getMethodDescriptor();
            instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, instrOwner, instrMethodName, instrDescriptor, /* isInterface= */ false));
            return instructions;
        }
    }
}
