/*
 * Injects bytecode at the start of one Compose pager method so that its PagerState argument
 * receives a new callback object built with the masking flag. The sensor claims only the class
 * whose name matches exactly. It leaves the class itself untouched and reports a change only for
 * the method whose name matches.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.compose.ComposeTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Attaches a PageChangedCallback to the PagerState (slot 1) at the start of the Pager composable,
 * through the setter that ComposePagerStateTransformation adds.
 */
public class ComposePagerTransformation implements ComposeTransformation {

    private static final String CLASS_NAME = "androidx.compose.foundation.pager.PagerKt";
    private static final String PAGER_METHOD_NAME = "Pager-wKDqQAw";
    private static final String PAGE_CHANGED_CALLBACK = "com/dynatrace/android/compose/pager/PageChangedCallback";

    /**
     * Written into the injected code as a constant, so the choice is fixed for each transformation
     * instance.
     */
    private final boolean isMasking;

    public ComposePagerTransformation(boolean isMasking) {
        this.isMasking = isMasking;
    }

    @Override
    public boolean transformClass(ClassNode clNode) {
        // Nothing is changed at class level, so this always answers false.
        return false;
    }

    @Override
    public boolean transformMethod(MethodNode methodNode) {
        // Only the name is compared, not the descriptor, so every method with this name gets the
        // injected code.
        if (!methodNode.name.equals(PAGER_METHOD_NAME)) {
            return false;
        }
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            // Stack trace: slot 1 (the PagerState) is pushed, then a new callback is allocated and
            // duplicated. One copy is consumed by the constructor and the other becomes the
            // setter's argument. The setter call then consumes the state and the callback, leaving
            // the stack as it was before the injected code.
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
            instructions.add(new TypeInsnNode(Opcodes.NEW, PAGE_CHANGED_CALLBACK));
            instructions.add(new InsnNode(Opcodes.DUP));
            // ICONST_1 pushes true and ICONST_0 pushes false, matching the boolean parameter of
            // the (Z)V constructor.
            instructions.add(new InsnNode(isMasking ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
            instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, PAGE_CHANGED_CALLBACK, "<init>", "(Z)V", false));
            instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "androidx/compose/foundation/pager/PagerState",
                    "dyn$setPageChangedCallback", "(L" + PAGE_CHANGED_CALLBACK + ";)V", false));
        });
        return true;
    }

    @Override
    public boolean exactClassForInstrumentation(String className) {
        return CLASS_NAME.equals(className);
    }
}
