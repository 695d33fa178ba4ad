/*
 * Adds a call at every method exit to a static enterAction hook. The hook receives the value in
 * slot 0, typed as a SwipeableState by the descriptor, and a boolean fixed when the transformation
 * is constructed.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeSwipeTransformation implements MethodTransformation {
    private final boolean isSemantics;

    public ComposeSwipeTransformation(boolean isSemantics) {
        this.isSemantics = isSemantics;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodExit(
                methodNode, instructions -> {
                    // Slot 0 must hold the SwipeableState, because it becomes the hook's first
                    // argument.
                    instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    // The isSemantics flag becomes the hook's Z argument: true pushes 1 and false
                    // pushes 0.
                    if (isSemantics) {
                        instructions.add(new InsnNode(Opcodes.ICONST_1)); // Push boolean 1 to stack
                    } else {
                        instructions.add(new InsnNode(Opcodes.ICONST_0)); // Push boolean 0 to stack
                    }
                    instructions.add(new MethodInsnNode(
                            Opcodes.INVOKESTATIC,
                            "com/dynatrace/android/compose/SwipeableComposeCallback",
                            "enterAction",
                            "(Landroidx/compose/material/SwipeableState;Z)V",
                            false));
                });
    }
}
