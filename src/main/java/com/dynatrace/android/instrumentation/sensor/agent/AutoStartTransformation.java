/*
 * Rewrites a method so that its whole body builds and returns an agent configuration from fixed
 * values. The constructor picks one of two builder classes based on the isSaas flag.
 * transformMethod wipes the existing instructions and exception handlers. It then emits bytecode
 * that constructs the chosen builder with the application id and beacon URL, calls
 * buildConfiguration on it and returns the result.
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

public class AutoStartTransformation implements MethodTransformation {

    private static final MethodInstruction BUILD_CONFIGURATION =
            MethodInstruction.createPublicMethodInstruction(
                    "com/dynatrace/android/agent/conf/ConfigurationBuilder",
                    "buildConfiguration",
                    "()Lcom/dynatrace/android/agent/conf/Configuration;"
            );
    private static final MethodInstruction DYNATRACE_CONFIG_BUILDER_CTOR =
            MethodInstruction.createConstructorInstruction(
                    "com/dynatrace/android/agent/conf/DynatraceConfigurationBuilder",
                    "(Ljava/lang/String;Ljava/lang/String;)V"
            );
    private static final MethodInstruction APPMON_CONFIG_BUILDER_CTOR =
            MethodInstruction.createConstructorInstruction(
                    "com/dynatrace/android/agent/conf/AppMonConfigurationBuilder",
                    "(Ljava/lang/String;Ljava/lang/String;)V"
            );

    private final MethodInstruction builderConstructor;
    private final BuilderConfiguration builderConfig;

    public AutoStartTransformation(BuilderConfiguration builderConfig) {
        this.builderConfig = builderConfig;
        // Both builder constructors share the (String, String) descriptor, so the same push
        // sequence works for either one.
        builderConstructor = builderConfig.isSaas ? DYNATRACE_CONFIG_BUILDER_CTOR : APPMON_CONFIG_BUILDER_CTOR;
    }

    private InsnList getConfigurationInsn() {
        InsnList instr = new InsnList();
        instr.add(new TypeInsnNode(Opcodes.NEW, builderConstructor.getClassName()));
        // DUP keeps a second reference to the new object on the stack: the constructor call
        // consumes one copy, and the other becomes the receiver of buildConfiguration.
        instr.add(new InsnNode(Opcodes.DUP));
        // Arguments are pushed in descriptor order, the application id first and then the beacon
        // URL.
        Utils.pushValueToStack(instr, builderConfig.applicationId);
        Utils.pushValueToStack(instr, builderConfig.beaconUrl);
        instr.add(Utils.generateMethodInstructionNode(builderConstructor));
        instr.add(Utils.generateMethodInstructionNode(BUILD_CONFIGURATION));
        instr.add(new InsnNode(Opcodes.ARETURN));
        return instr;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        methodNode.instructions.clear();
        // Handlers are cleared as well, because otherwise they would refer to labels that are no
        // longer in the instruction list.
        methodNode.tryCatchBlocks.clear();
        methodNode.instructions.add(getConfigurationInsn());
    }

    public static class BuilderConfiguration {
        public final boolean isSaas;
        public final String applicationId;
        public final String beaconUrl;

        public BuilderConfiguration(String applicationId, String beaconUrl, boolean isSaas) {
            this.isSaas = isSaas;
            this.applicationId = applicationId;
            this.beaconUrl = beaconUrl;
        }
    }

}
