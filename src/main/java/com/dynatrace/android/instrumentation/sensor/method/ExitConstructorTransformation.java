package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.tree.MethodNode;

/**
 * Exit transformation for constructors. The sensor call is only inserted before the return instructions, no
 * exception handler is added.
 */
public class ExitConstructorTransformation implements MethodTransformation {

    private final MethodInstruction signature;
    private final ParameterInstructionProvider exitParamInstrProvider;

    /**
     * @param signature  the Signature of the Sensor function
     * @param exitParamInstrProvider The instructions of the method's parameters necessary for adding the exit hook
     */
    public ExitConstructorTransformation(MethodInstruction signature, ParameterInstructionProvider exitParamInstrProvider) {
        this.signature = signature;
        this.exitParamInstrProvider = exitParamInstrProvider;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // Pushes the optional parameter loads first, then the sensor call, so the sensor receives
        // them as its arguments in that order.
        TransformerUtils.InstructionFactory factory = instructions -> {
            if(exitParamInstrProvider != null) {
                exitParamInstrProvider.addParameterInstructions(instructions, startParameterIndex);
            }
            instructions.add(Utils.generateMethodInstructionNode(signature));
        };

        // No try/catch handler is added here, so the sensor runs only on normal return and never
        // when the constructor throws.
        TransformerUtils.insertAtMethodExitWithoutExceptionHandling(methodNode, factory);
    }

}
