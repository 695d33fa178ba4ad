/*
 * Wraps the lambda object that toggleable creates by scanning the method body for that lambda's
 * class. Before each NEW of the lambda, it pushes a NEW and DUP of the wrapping callback. After
 * the lambda's constructor call, it pushes slots 6 and 1 and invokes the wrapper's constructor.
 * The finished lambda left on the stack thus becomes the wrapper's first argument, and the wrapper
 * takes the lambda's place for the code that follows. Both matches are needed for one creation
 * site, since the NEW/DUP pair is only consumed by the later constructor call.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import java.util.Iterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeToggleTransformation implements MethodTransformation {
    private static final String INSTRUMENTED_CLASS_INSTRUCTION = "androidx/compose/foundation/selection/ToggleableKt$toggleable$4$1";
    private static final String TOGGLEABLE_CALLBACK = "com/dynatrace/android/compose/WrappingToggleableComposeCallback";

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        InsnList instructions = methodNode.instructions;
        Iterator<AbstractInsnNode> it = instructions.iterator();
        while (it.hasNext()) {
            AbstractInsnNode insn = it.next();

            if (insn instanceof TypeInsnNode && insn.getOpcode() == Opcodes.NEW && ((TypeInsnNode) insn).desc.equals(INSTRUMENTED_CLASS_INSTRUCTION)) {

                InsnList instructionsToAdd = new InsnList();
                instructionsToAdd.add(new TypeInsnNode(Opcodes.NEW, TOGGLEABLE_CALLBACK));
                instructionsToAdd.add(new InsnNode(Opcodes.DUP));
                instructions.insertBefore(insn, instructionsToAdd);
            }

            if (insn instanceof MethodInsnNode
                    && insn.getOpcode() == Opcodes.INVOKESPECIAL
                    && ((MethodInsnNode) insn).name.equals("<init>")
                    && ((MethodInsnNode) insn).owner.equals(INSTRUMENTED_CLASS_INSTRUCTION)) {

                InsnList instructionsToAdd = new InsnList();
                // After the lambda on the stack, which is passed as Function0, slot 6 supplies the
                // Function1 argument and slot 1 the boolean.
                instructionsToAdd.add(new VarInsnNode(Opcodes.ALOAD, 6));
                instructionsToAdd.add(new VarInsnNode(Opcodes.ILOAD, 1));
                instructionsToAdd.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, TOGGLEABLE_CALLBACK, "<init>", "(Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;Z)V"));
                instructions.insert(insn, instructionsToAdd);
            }
        }
    }
}
