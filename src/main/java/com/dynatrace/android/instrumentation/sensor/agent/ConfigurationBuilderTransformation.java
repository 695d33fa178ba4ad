/*
 * Replaces a constructor body with bytecode that delegates to the four-argument
 * ConfigurationBuilder constructor. It passes the method's first three parameters unchanged,
 * followed by a newly built ConfigurationPreset. The existing instructions and exception handlers
 * are discarded first, so nothing of the original body remains.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ConfigurationBuilderTransformation implements MethodTransformation {

    private static final MethodInstruction CONFIG_PRESET_CONSTRUCTOR =
            MethodInstruction.createConstructorInstruction(
                    "com/dynatrace/android/agent/conf/ConfigurationPreset", "()V"
            );

    private static final MethodInstruction CONFIG_BUILDER_CONSTRUCTOR =
            MethodInstruction.createConstructorInstruction(
                    "com/dynatrace/android/agent/conf/ConfigurationBuilder",
                    "(Lcom/dynatrace/android/agent/conf/AgentMode;Ljava/lang/String;Ljava/lang/String;Lcom/dynatrace/android/agent/conf/ConfigurationPreset;)V"
            );

    private InsnList generateConstructorInstructions() {
        InsnList instr = new InsnList();
        // Slot 0 is this, the receiver of the delegated constructor call. Slots 1 to 3 must hold
        // the agent mode and two strings in that order, so the transformed method needs that
        // parameter layout.
        instr.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instr.add(new VarInsnNode(Opcodes.ALOAD, 1));
        instr.add(new VarInsnNode(Opcodes.ALOAD, 2));
        instr.add(new VarInsnNode(Opcodes.ALOAD, 3));
        instr.add(new TypeInsnNode(Opcodes.NEW, CONFIG_PRESET_CONSTRUCTOR.getClassName()));
        // DUP leaves one preset reference for its own no-argument constructor and one to serve as
        // the fourth builder argument.
        instr.add(new InsnNode(Opcodes.DUP));
        instr.add(Utils.generateMethodInstructionNode(CONFIG_PRESET_CONSTRUCTOR));
        instr.add(Utils.generateMethodInstructionNode(CONFIG_BUILDER_CONSTRUCTOR));
        // A plain RETURN with no value, since a constructor returns void.
        instr.add(new InsnNode(Opcodes.RETURN));
        return instr;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        methodNode.instructions.clear();
        methodNode.tryCatchBlocks.clear();
        methodNode.instructions.add(generateConstructorInstructions());
    }

}
