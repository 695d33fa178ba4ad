package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import java.util.Iterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Rewrites a slider composable so that onValueChange (slot 1) and onValueFinished (slot 6) are
 * replaced at method start by wrapped callbacks from the remember helpers.
 */
public class ComposeSliderTransformation implements MethodTransformation {

    /**
     * Local slot holding the Composer in the plain slider method; subclasses pass their own index
     * to setInstructions.
     */
    private static final int COMPOSER_INDEX = 9;

    /**
     * Shared by the null-store removal and the injected loads and stores; all three must agree on
     * this slot.
     */
    private static final int ON_VALUE_FINISHED_CALLBACK_INDEX = 6;
    /**
     * Passed to the remember helper as its boolean argument, so the same transformation serves
     * both configurations.
     */
    private final boolean isSemantics;

    public ComposeSliderTransformation(boolean isSemantics) {
        this.isSemantics = isSemantics;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // Runs first, so a later null assignment cannot overwrite the wrapped callback stored at
        // method start.
        removeNullableInstructionForFinishedCallback(methodNode);
        TransformerUtils.insertAtMethodStart(
                methodNode,
                instructions -> {
                    MethodInsnNode rememberValueFinishedCallback = new MethodInsnNode(
                            Opcodes.INVOKESTATIC,
                            "com/dynatrace/android/compose/slider/SliderRememberKt",
                            "rememberSliderValueFinishedCallback",
                            "(Lkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;Lkotlin/jvm/functions/Function0;ZLandroidx/compose/runtime/Composer;II)"
                                    + "Lcom/dynatrace/android/compose/slider/SliderValueFinishedCallback;",
                            false);

                    MethodInsnNode rememberOnValueChangeCallback = new MethodInsnNode(
                            Opcodes.INVOKESTATIC,
                            "com/dynatrace/android/compose/slider/SliderRememberKt",
                            "rememberSliderOnValueChangeCallback",
                            "(Lkotlin/jvm/functions/Function1;Lcom/dynatrace/android/compose/slider/SliderValueFinishedCallback;Landroidx/compose/runtime/Composer;I)"
                                    + "Lcom/dynatrace/android/compose/slider/SliderValueChangedCallback;",
                            false);

                    // slot 1 = onValueChange, slot 6 = onValueFinished, COMPOSER_INDEX = Composer
                    setInstructions(instructions, COMPOSER_INDEX, rememberValueFinishedCallback, rememberOnValueChangeCallback);
                });
    }

    /**
     * Turns every "ACONST_NULL; ASTORE 6" pair into "ACONST_NULL; POP", so the stack stays
     * balanced while slot 6 keeps its value. Has no effect on methods without that pair.
     */
    public void removeNullableInstructionForFinishedCallback(MethodNode methodNode) {
        InsnList instructions = methodNode.instructions;
        Iterator<AbstractInsnNode> iterator = instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode node = iterator.next();
            // Check if the current instruction is ACONST_NULL and if the next instruction is ASTORE with index = onValueFinished callback
            if (node instanceof InsnNode && node.getOpcode() == Opcodes.ACONST_NULL) {
                AbstractInsnNode next = node.getNext();
                if (next instanceof VarInsnNode
                        && next.getOpcode() == Opcodes.ASTORE
                        && ((VarInsnNode) next).var == ON_VALUE_FINISHED_CALLBACK_INDEX) {
                    // POP is used instead of deleting both nodes, so the pushed null is still
                    // consumed; the iterator steps past the store first, so it keeps its link.
                    iterator.next();
                    instructions.set(next, new InsnNode(Opcodes.POP));
                }
            }
        }
    }

    /**
     * Appends the call sequence to the given list. The push order must match the helper
     * descriptors exactly: Function1, Modifier, Function0, boolean, Composer, int, int for the
     * first call, and Function1, callback, Composer, int for the second.
     */
    public InsnList setInstructions(
            InsnList instructions,
            int indexOfComposer,
            MethodInsnNode rememberValueFinishedCallback,
            MethodInsnNode rememberOnValueChangeCallback) {

        instructions.add(new VarInsnNode(Opcodes.ALOAD, 1)); // Load onValueChange to stack

        instructions.add(new VarInsnNode(Opcodes.ALOAD, 2)); // Load modifier to stack

        instructions.add(new VarInsnNode(Opcodes.ALOAD, ON_VALUE_FINISHED_CALLBACK_INDEX)); // Load onValueFinished to stack

        if (isSemantics) {
            instructions.add(new InsnNode(Opcodes.ICONST_1)); // Push boolean value '1' to stack
        } else {
            instructions.add(new InsnNode(Opcodes.ICONST_0)); // Push boolean value '0' to stack
        }

        instructions.add(new VarInsnNode(Opcodes.ALOAD, indexOfComposer)); // Load Composer composer

        // The two trailing ints fill the (II) at the end of the first helper's descriptor; both
        // are always zero here.
        instructions.add(new InsnNode(Opcodes.ICONST_0)); // Push int value to stack 0

        instructions.add(new InsnNode(Opcodes.ICONST_0)); // Push int value to stack 0

        instructions.add(rememberValueFinishedCallback); // Call rememberSliderValueFinishedCallback static method

        // The finished callback is written back before the second call because that call takes it
        // as its second argument.
        instructions.add(new VarInsnNode(Opcodes.ASTORE, ON_VALUE_FINISHED_CALLBACK_INDEX)); // Store the return value of rememberValueFinishedCallback to
        // variable 6

        instructions.add(new VarInsnNode(Opcodes.ALOAD, 1)); // Load onValueChange to stack

        instructions.add(new VarInsnNode(Opcodes.ALOAD, ON_VALUE_FINISHED_CALLBACK_INDEX)); // Load onValueFinished to stack

        instructions.add(new VarInsnNode(Opcodes.ALOAD, indexOfComposer)); // Load Composer composer

        instructions.add(new InsnNode(Opcodes.ICONST_0)); // Push int value to stack 0

        instructions.add(rememberOnValueChangeCallback); // Call rememberSliderOnValueChangeCallback static method

        // Replacing slot 1 makes the original body use the wrapped onValueChange from here on.
        instructions.add(new VarInsnNode(Opcodes.ASTORE, 1)); // Store the return value of rememberSliderOnValueChangeCallback to variable 1

        return instructions;
    }
}
