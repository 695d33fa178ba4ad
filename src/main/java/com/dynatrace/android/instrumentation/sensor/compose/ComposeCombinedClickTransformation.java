/*
 * Wraps three click lambdas in one prologue: slot 7 as long click, slot 8 as double click and slot
 * 9 as click. Each has its own null check, and all share the Role in slot 5.
 */
package com.dynatrace.android.instrumentation.sensor.compose;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import org.objectweb.asm.tree.MethodNode;

public class ComposeCombinedClickTransformation extends ComposeClickTransformation implements MethodTransformation {

    private static final String LONG_CLICK = "long click";
    private static final String DOUBLE_CLICK = "double click";

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
                // Each call checks and replaces only its own slot, so the order of the three calls
                // changes only the order of the emitted code.
                setInstructionsForClickListener(instructions, 7, LONG_CLICK);
                setInstructionsForClickListener(instructions, 8, DOUBLE_CLICK);
                setInstructionsForClickListener(instructions, 9, CLICK);
        });
    }
}
