package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.tree.MethodNode;

/**
 * Exit transformation for methods. The sensor method is also called when an exception is thrown.
 */
public class ExitMethodTransformation implements MethodTransformation {

    private final MethodInstruction exitSensorMethod;
    private final ParameterInstructionProvider exitParamInstrProvider;

    /**
     * @param exitSensorMethod  The sensor method that is called during exit
     * @param exitParamInstrProvider The instructions of the method's parameters necessary for adding the exit hook
     */
    public ExitMethodTransformation(MethodInstruction exitSensorMethod, ParameterInstructionProvider exitParamInstrProvider) {
        this.exitSensorMethod = exitSensorMethod;
        this.exitParamInstrProvider = exitParamInstrProvider;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // Uses the variant that also wraps the whole body in a Throwable handler, so the exit
        // sensor runs before every return and once more before an exception is rethrown.
        TransformerUtils.insertAtMethodExit(methodNode, instructions -> {
            // A null provider means the sensor call is emitted with no arguments pushed.
            if (exitParamInstrProvider != null) {
                exitParamInstrProvider.addParameterInstructions(instructions, startParameterIndex);
            }
            instructions.add(Utils.generateMethodInstructionNode(exitSensorMethod));
        });
    }
}
