package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Replaces the method body and injects expression:<pre>{@code
 *      return ConfigurationPreset.generateImproperConfiguration();
 *  }
 *  </pre>
 */
public class ManualStartTransformation implements MethodTransformation {

    private final MethodInstruction method;

    /**
     * The descriptor must match the target method's signature exactly, or the rewritten method
     * fails verification or linking at run time.
     */
    public ManualStartTransformation() {
        method =
                MethodInstruction.createStaticMethodInstruction(
                        "com/dynatrace/android/agent/conf/ConfigurationPreset",
                        "generateImproperConfiguration",
                        "()Lcom/dynatrace/android/agent/conf/Configuration;");
    }

    /**
     * Generates sequence {@code ConfigurationPreset.generateImproperConfiguration()} and adds
     * {@code RETURN} instruction.
     *
     * @return instruction list that represents {@code return ConfigurationPreset.generateImproperConfiguration();}
     */
    private InsnList getConfigurationInsn() {
        InsnList instr = new InsnList();
        // ConfigurationPreset.generateImproperConfiguration();
        instr.add(Utils.generateMethodInstructionNode(method));
        // ARETURN needs the returned reference on the stack, so it must follow the static call;
        // the target method must return a reference type.
        instr.add(new InsnNode(Opcodes.ARETURN));
        return instr;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        InsnList instr = methodNode.instructions;
        // The old body is discarded entirely, so no original instruction or try-catch block
        // survives.
        instr.clear();
        methodNode.tryCatchBlocks.clear();
        instr.add(getConfigurationInsn());
    }
}
