/*
 * At method start, replaces the click callback in slot 6 with a TriToggleableComposeCallback built
 * from that callback and the ToggleableState in slot 1. The replacement is skipped when slot 6
 * already holds a ToggleableDataProvider, so such a value is passed on unchanged. The stack is
 * empty again at the label where both paths join.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeTriToggleTransformation implements MethodTransformation {
    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(
                methodNode, instructions -> {
                    // argument 6 is innerOnClick method
                    instructions.add(new VarInsnNode(Opcodes.ALOAD, 6));
                    // check if innerOnClick is instance of ToggleableDataProvider
                    instructions.add(new TypeInsnNode(Opcodes.INSTANCEOF, "com/dynatrace/android/compose/ToggleableDataProvider"));
                    // if is instance of ToggleableDataProvider -> jump over callback wrapping
                    LabelNode label = new LabelNode();
                    // INSTANCEOF leaves 1 or 0, and IFNE jumps to the label on 1, skipping the
                    // wrap. A null in slot 6 gives 0, so null is wrapped as well.
                    instructions.add(new JumpInsnNode(Opcodes.IFNE, label));
                    // if is instance of ToggleableDataProvider == false -> create new callback with Data provider and store it in argument 6
                    instructions.add(new TypeInsnNode(Opcodes.NEW, "com/dynatrace/android/compose/TriToggleableComposeCallback"));
                    // DUP keeps one reference for the constructor call and one for the ASTORE
                    // after it.
                    instructions.add(new InsnNode(Opcodes.DUP));
                    // argument 6 is innerOnClick method
                    instructions.add(new VarInsnNode(Opcodes.ALOAD, 6));
                    // argument 1 is state
                    instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
                    instructions.add(new MethodInsnNode(
                            Opcodes.INVOKESPECIAL,
                            "com/dynatrace/android/compose/TriToggleableComposeCallback",
                            "<init>",
                            "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/state/ToggleableState;)V",
                            false));
                    // Overwriting slot 6 makes the rest of the method use the wrapper in place of
                    // the original callback.
                    instructions.add(new VarInsnNode(Opcodes.ASTORE, 6));
                    instructions.add(label);
                });
    }
}
