/*
 * Rewrites a method, using ASM tree nodes, into a body that returns a new
 * SessionReplayComponentProviderImpl only when the agent and Session Replay libraries report equal
 * full version strings. transformMethod discards the old instructions and handlers. It then
 * appends the comparison, a null-returning mismatch branch with optional debug logging, the
 * success branch and a catch-all handler, in that order. Labels join these pieces. A single
 * Throwable try-catch entry, registered last, spans everything before the handler, so any failure
 * while resolving or calling the version classes also yields null.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Replaces the method body and injects expression:<pre>{@code
 *
 * if (com.dynatrace.android.agent.Version.getFullVersion().equals(com.dynatrace.android.internal.api.SessionReplayVersion.getFullVersion())){
 *     return new com.dynatrace.android.sessionreplay.core.manager.SessionReplayComponentProviderImpl();
 * } else {
 *     if (true == getDebugLogLevel()) {
 *         android.util.Log.d("dtxConfigurationPreset", "Versions incompatible: Agent version " +  com.dynatrace.android.agent.Version.getFullVersion() + " with Session Replay version " + com.dynatrace.android.internal.api.SessionReplayVersion.getFullVersion() );
 *     }
 *     return null;
 * }
 *
 *  }
 *  </pre>
 *  which checks the compatibility between Agent and Session Replay library.
 */
public class SessionReplayComponentProviderSensor implements MethodTransformation {

    /**
     * Inserts the following code:
     *
     * <pre>{@code
     *
     * try {
     * if (com.dynatrace.android.agent.Version.getFullVersion().equals(com.dynatrace.android.internal.api.SessionReplayVersion.getFullVersion())){
     *     return new com.dynatrace.android.sessionreplay.core.manager.SessionReplayComponentProviderImpl();
     * } else {
     *     if (getDebugLogLevel()) {
     *         android.util.Log.d("dtxConfigurationPreset", "Versions incompatible: Agent version " +  com.dynatrace.android.agent.Version.getFullVersion() + " with Session Replay version " + com.dynatrace.android.internal.api.SessionReplayVersion.getFullVersion() );
     *     }
     *     return null;
     * }
     * } catch (Throwable t) {
     *     if (getDebugLogLevel()) {
     *         android.util.Log.d("dtxConfigurationPreset", "Incompatible Session Replay version detected");
     *     }
     *     return null;
     * }
     *
     * }
     * </pre>
     *
     * @param methodNode representation of the method to instrument
     * @param startParameterIndex Ignored
     */
    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        InsnList insn = methodNode.instructions;
        // Old handlers are dropped with the body because their labels would no longer be in the
        // list; the only handler left is the one added at the end.
        insn.clear();
        methodNode.tryCatchBlocks.clear();

        // Start of the protected range, placed first so the version lookups themselves are
        // covered.
        LabelNode tryStartLabel = new LabelNode();
        insn.add(tryStartLabel);

        String mobileVersion = "com/dynatrace/android/agent/Version";
        String replayVersion = "com/dynatrace/android/internal/api/SessionReplayVersion";

        // Both version strings are pushed in order, so equals runs on the agent version with the
        // Session Replay version as argument and leaves 1 on a match, 0 otherwise.
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        mobileVersion,
                        "getFullVersion",
                        "()Ljava/lang/String;",
                        false));
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        replayVersion,
                        "getFullVersion",
                        "()Ljava/lang/String;",
                        false));
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKEVIRTUAL,
                        "java/lang/String",
                        "equals",
                        "(Ljava/lang/Object;)Z",
                        false));
        LabelNode labelVersionCheck = new LabelNode();
        // IFNE jumps to the provider-creation branch when equals left 1; a 0 falls through to the
        // mismatch path.
        insn.add(new JumpInsnNode(Opcodes.IFNE, labelVersionCheck));

        // Slot 0 is passed as the receiver of ConfigurationPreset.getDebugLogLevel, so the
        // rewritten method must be an instance method of a ConfigurationPreset; the boolean result
        // is left as an int.
        insn.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKEVIRTUAL,
                        "com/dynatrace/android/agent/conf/ConfigurationPreset",
                        "getDebugLogLevel",
                        "()Z",
                        false));
        LabelNode labelDebugLogging = new LabelNode();
        // IFEQ on 0 (debug logging off) skips the whole message build and goes straight to the
        // null return.
        insn.add(new JumpInsnNode(Opcodes.IFEQ, labelDebugLogging));

        String stringBuilder = "java/lang/StringBuilder";
        String appendSignature = "(Ljava/lang/String;)Ljava/lang/StringBuilder;";

        // The tag is pushed first so it sits beneath the built message, matching the (tag, msg)
        // parameter order of Log.d.
        insn.add(new LdcInsnNode("dtxConfigurationPreset"));
        // The message comes from a new StringBuilder and an append chain; each append returns the
        // builder, so it stays on the stack for the next call. For agent version A and replay
        // version B the text reads "Versions incompatible: Agent version A with Session Replay
        // version B".
        insn.add(new TypeInsnNode(Opcodes.NEW, stringBuilder));
        insn.add(new InsnNode(Opcodes.DUP));
        insn.add(
                new MethodInsnNode(Opcodes.INVOKESPECIAL, stringBuilder, "<init>", "()V", false));
        insn.add(new LdcInsnNode("Versions incompatible: Agent version "));
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKEVIRTUAL, stringBuilder, "append", appendSignature, false));
        // The versions are fetched again rather than reused, because the earlier equals call
        // consumed both values from the stack.
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        mobileVersion,
                        "getFullVersion",
                        "()Ljava/lang/String;",
                        false));
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKEVIRTUAL, stringBuilder, "append", appendSignature, false));
        insn.add(new LdcInsnNode(" with Session Replay version "));
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKEVIRTUAL, stringBuilder, "append", appendSignature, false));
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKESTATIC,
                        replayVersion,
                        "getFullVersion",
                        "()Ljava/lang/String;",
                        false));
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKEVIRTUAL, stringBuilder, "append", appendSignature, false));
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKEVIRTUAL, stringBuilder, "toString", "()Ljava/lang/String;", false));

        insn.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "android/util/Log",
                "d",
                "(Ljava/lang/String;Ljava/lang/String;)I",
                false
        ));
        // Log.d returns an int, which is discarded so nothing extra is left before the return
        // sequence.
        insn.add(new InsnNode(Opcodes.POP));

        // The logged and unlogged mismatch paths merge here and both return null.
        insn.add(labelDebugLogging);
        insn.add(new InsnNode(Opcodes.ACONST_NULL));
        insn.add(new InsnNode(Opcodes.ARETURN));
        // Reached only through the IFNE jump on matching versions. DUP keeps one reference to
        // return after the no-arg <init> consumes the other.
        insn.add(labelVersionCheck);
        insn.add(
                new TypeInsnNode(
                        Opcodes.NEW,
                        "com/dynatrace/android/sessionreplay/core/manager/SessionReplayComponentProviderImpl"));
        insn.add(new InsnNode(Opcodes.DUP));
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKESPECIAL,
                        "com/dynatrace/android/sessionreplay/core/manager/SessionReplayComponentProviderImpl",
                        "<init>",
                        "()V",
                        false));
        insn.add(new InsnNode(Opcodes.ARETURN));

        // This label is both the exclusive end of the protected range and the handler entry, so
        // the handler's own code is not guarded by itself.
        LabelNode handlerLabel = new LabelNode();
        insn.add(handlerLabel);

        // On entry the JVM has pushed the caught Throwable; the handler repeats the debug-level
        // check, logs a fixed message and returns null.
        insn.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insn.add(
                new MethodInsnNode(
                        Opcodes.INVOKEVIRTUAL,
                        "com/dynatrace/android/agent/conf/ConfigurationPreset",
                        "getDebugLogLevel",
                        "()Z",
                        false));
        LabelNode labelDebugLogging2 = new LabelNode();
        insn.add(new JumpInsnNode(Opcodes.IFEQ, labelDebugLogging2));
        insn.add(new LdcInsnNode("dtxConfigurationPreset"));
        insn.add(new LdcInsnNode("Incompatible Session Replay version detected"));

        insn.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "android/util/Log",
                "d",
                "(Ljava/lang/String;Ljava/lang/String;)I",
                false
        ));
        insn.add(new InsnNode(Opcodes.POP));

        insn.add(labelDebugLogging2);
        insn.add(new InsnNode(Opcodes.ACONST_NULL));
        insn.add(new InsnNode(Opcodes.ARETURN));

        // Registered after all labels are in the list. The type java/lang/Throwable also catches
        // errors, such as NoClassDefFoundError when a version class cannot be resolved at run
        // time.
        methodNode.tryCatchBlocks.add(
                new TryCatchBlockNode(tryStartLabel, handlerLabel, handlerLabel, "java/lang/Throwable"));
    }
}
