/*
 * Wraps the Function0 in slot 1 with a PullRefreshComposeCallback at method start and writes it
 * back to slot 1, so the rest of the method uses the wrapper in place of the original refresh
 * lambda.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposePullRefreshTransformation implements MethodTransformation {

    private static final int PULL_REFRESH_FUNCTION_INDEX = 1;

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {

        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            instructions.add(new TypeInsnNode(Opcodes.NEW,
                    "com/dynatrace/android/compose/pullrefresh/PullRefreshComposeCallback"));
            instructions.add(new InsnNode(Opcodes.DUP));
            instructions.add(new VarInsnNode(Opcodes.ALOAD, PULL_REFRESH_FUNCTION_INDEX));
            instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                    "com/dynatrace/android/compose/pullrefresh/PullRefreshComposeCallback",
                    "<init>", "(Lkotlin/jvm/functions/Function0;)V", false));
            // Storing back into the same slot is what routes later reads to the wrapper. The
            // wrapping runs on every entry and has no branch.
            instructions.add(new VarInsnNode(Opcodes.ASTORE, PULL_REFRESH_FUNCTION_INDEX));
        });
    }
}
