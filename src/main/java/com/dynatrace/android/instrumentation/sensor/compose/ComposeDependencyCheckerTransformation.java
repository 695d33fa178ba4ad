/*
 * Replaces the whole body of a boolean-returning method with a call to
 * DependencyChecker.INSTANCE.check() and returns its result.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class ComposeDependencyCheckerTransformation implements MethodTransformation {

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // Clearing first drops every original instruction, so nothing of the old body runs. The
        // method's descriptor must end in Z for the IRETURN to match.
        methodNode.instructions.clear();

        InsnList list = new InsnList();
        list.add(new FieldInsnNode(Opcodes.GETSTATIC,
                "com/dynatrace/android/compose/DependencyChecker",
                "INSTANCE",
                "Lcom/dynatrace/android/compose/DependencyChecker;"));
        list.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/dynatrace/android/compose/DependencyChecker",
                "check", "()Z", false));
        list.add(new InsnNode(Opcodes.IRETURN));

        methodNode.instructions.insert(list);
    }
}
