/*
 * Rewrites a method that creates the CheckboxKt$Checkbox$2$1 lambda so that a
 * WrappingToggleableComposeCallback built around it takes its place on the stack. A NEW and DUP
 * for the wrapper go in before the lambda's NEW. After the lambda's constructor call, the
 * wrapper's constructor runs with the lambda, local 1 and local 0 as its arguments.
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

public class ComposeCheckboxTransformation implements MethodTransformation {

    private static final String INSTRUMENTED_CLASS_INSTRUCTION = "androidx/compose/material/CheckboxKt$Checkbox$2$1";
    private static final String TOGGLEABLE_CALLBACK = "com/dynatrace/android/compose/WrappingToggleableComposeCallback";

    public ComposeCheckboxTransformation() {
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        InsnList instructions = methodNode.instructions;

        Iterator<AbstractInsnNode> iterator = instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode insnNode = iterator.next();
            // A fresh list for each instruction; only the matching branch fills it, and inserting
            // moves its nodes into the method.
            InsnList list = new InsnList();

            if (insnNode instanceof TypeInsnNode && insnNode.getOpcode() == Opcodes.NEW
                    && ((TypeInsnNode) insnNode).desc.equals(INSTRUMENTED_CLASS_INSTRUCTION)) {
                // Placed before the lambda's own NEW, so the two uninitialized wrapper references
                // stay beneath the lambda instance until it is built.
                list.add(new TypeInsnNode(Opcodes.NEW, TOGGLEABLE_CALLBACK));
                list.add(new InsnNode(Opcodes.DUP));

                instructions.insertBefore(insnNode, list);
            }
            if (insnNode instanceof MethodInsnNode && insnNode.getOpcode() == Opcodes.INVOKESPECIAL
                    && ((MethodInsnNode) insnNode).name.equals("<init>")
                    && ((MethodInsnNode) insnNode).owner.equals(INSTRUMENTED_CLASS_INSTRUCTION)) {

                // The stack here is wrapper, wrapper, lambda. The lambda becomes the Function0
                // argument, local 1 the Function1 and local 0 the boolean, and one wrapper
                // reference is left where the lambda was. ILOAD 0 requires slot 0 to hold an
                // int-type value, so the method must be static.
                list.add(new VarInsnNode(Opcodes.ALOAD, 1));
                list.add(new VarInsnNode(Opcodes.ILOAD, 0));
                list.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                        TOGGLEABLE_CALLBACK,
                        "<init>", "(Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;Z)V"));

                instructions.insert(insnNode, list);
            }
        }
    }
}
