/*
 * Wraps a click lambda held in a local slot with a ClickableComposeCallback at method start and
 * writes the wrapper back into that slot, so later reads use it. By default slot 6 is wrapped as
 * "click"; subclasses reuse setInstructionsForClickListener for other slots and kinds.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ComposeClickTransformation implements MethodTransformation {

    public static final String CLICK = "click";

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions ->
                setInstructionsForClickListener(instructions, 6, CLICK));
    }

    /**
     * Appends to the given list and returns it, so several calls can share one list; each call
     * makes its own end label. A null slot is left unchanged. The Role always comes from slot 5,
     * whatever indexOfClickFunction is.
     */
    public InsnList setInstructionsForClickListener(InsnList instructions, int indexOfClickFunction, String clickType) {
        instructions.add(new VarInsnNode(Opcodes.ALOAD, indexOfClickFunction));
        LabelNode end = new LabelNode();
        instructions.add(new JumpInsnNode(Opcodes.IFNULL, end));

        instructions.add(new TypeInsnNode(Opcodes.NEW, "com/dynatrace/android/compose/ClickableComposeCallback"));
        instructions.add(new InsnNode(Opcodes.DUP));

        instructions.add(new VarInsnNode(Opcodes.ALOAD, indexOfClickFunction));
        instructions.add(new VarInsnNode(Opcodes.ALOAD, 5));
        // clickType becomes the third constructor argument, so each wrapped slot carries its own
        // kind of click.
        instructions.add(new LdcInsnNode(clickType));

        instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                "com/dynatrace/android/compose/ClickableComposeCallback",
                "<init>",
                "(Lkotlin/jvm/functions/Function0;Landroidx/compose/ui/semantics/Role;Ljava/lang/String;)V",
                false));

        instructions.add(new VarInsnNode(Opcodes.ASTORE, indexOfClickFunction));

        instructions.add(end);

        return instructions;
    }
}
