package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.tree.MethodNode;

/**
 * This transformation can be used to add a call of a sensor method at the start of a method
 */
public class StartMethodTransformation implements MethodTransformation {

    private final MethodInstruction methodInstruction;

    private final ParameterInstructionProvider startParamInstrProvider;

    /**
     * @param startParamInstrProvider The instructions of the method's parameters necessary for adding the enter hook
     */
    public StartMethodTransformation(MethodInstruction methodInstruction, ParameterInstructionProvider startParamInstrProvider) {
        this.methodInstruction = methodInstruction;
        this.startParamInstrProvider = startParamInstrProvider;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // A null provider means the sensor is called with no arguments.
        TransformerUtils.insertAtMethodStart(methodNode, instructions -> {
            if (startParamInstrProvider != null) {
                startParamInstrProvider.addParameterInstructions(instructions, startParameterIndex);
            }
            // The call goes after the loads, so the pushed values are consumed as its arguments.
            instructions.add(Utils.generateMethodInstructionNode(methodInstruction));
        });
    }

}
