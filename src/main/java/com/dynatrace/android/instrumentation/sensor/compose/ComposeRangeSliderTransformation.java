/*
 * Rewrites a range-slider composable so that its value-change and value-finished callbacks are
 * wrapped at method start, reusing the slider logic it extends. First, the null store into slot 6
 * is turned into a POP. Then the inserted code calls one remember method with slots 1, 2 and 6 and
 * stores the result in slot 6. It passes that result, with slot 1, to a second remember method and
 * stores what it returns in slot 1. Only the remember methods and the Composer slot differ from
 * the parent.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class ComposeRangeSliderTransformation extends ComposeSliderTransformation {

    /**
     * The Composer sits in slot 8 here, not 9 as in the parent; the parent's constant is private,
     * so this value reaches setInstructions as an argument.
     */
    private static final int COMPOSER_INDEX = 8;

    public ComposeRangeSliderTransformation(boolean isSemantics) {
        super(isSemantics);
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // This must run so that the wrapped callback stored into slot 6 at method start is not
        // later overwritten by the body's own null store into that slot.
        removeNullableInstructionForFinishedCallback(methodNode);
        TransformerUtils.insertAtMethodStart(
                methodNode,
                instructions -> {
                    // The descriptor must match the seven values setInstructions pushes:
                    // onValueChange, modifier, onValueFinished, the semantics flag, the Composer
                    // and two zero ints.
                    MethodInsnNode rememberValueFinishedCallback = new MethodInsnNode(
                            Opcodes.INVOKESTATIC,
                            "com/dynatrace/android/compose/slider/SliderRememberKt",
                            "rememberRangeSliderValueFinishedCallback",
                            "(Lkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;Lkotlin/jvm/functions/Function0;ZLandroidx/compose/runtime/Composer;II)"
                                    + "Lcom/dynatrace/android/compose/slider/RangeSliderValueFinishedCallback;",
                            false);

                    MethodInsnNode rememberOnValueChangeCallback = new MethodInsnNode(
                            Opcodes.INVOKESTATIC,
                            "com/dynatrace/android/compose/slider/SliderRememberKt",
                            "rememberRangeSliderOnValueChangeCallback",
                            "(Lkotlin/jvm/functions/Function1;Lcom/dynatrace/android/compose/slider/RangeSliderValueFinishedCallback;Landroidx/compose/runtime/Composer;I)"
                                    + "Lcom/dynatrace/android/compose/slider/RangeSliderValueChangedCallback;",
                            false);

                    // slot 1 = onValueChange, slot 6 = onValueFinished, COMPOSER_INDEX = Composer
                    setInstructions(instructions, COMPOSER_INDEX, rememberValueFinishedCallback, rememberOnValueChangeCallback);
                });
    }
}
