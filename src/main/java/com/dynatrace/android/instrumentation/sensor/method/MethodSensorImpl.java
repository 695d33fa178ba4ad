/*
 * Pairs a method filter with an ordered array of transformations: matchMethod only delegates to
 * the filter, and transformMethod runs every transformation on the same node in array order.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;

import org.objectweb.asm.tree.MethodNode;

public class MethodSensorImpl implements MethodSensor {

    private final MethodFilter filter;
    private final MethodTransformation[] transformations;

    public MethodSensorImpl(MethodInfo methodInfo, MethodTransformation... transformations) {
        // The filter matches on exact name and descriptor only, ignoring the class info and
        // exclusion flag.
        this((classInfo, methodName, methodDesc, isClassExcluded) -> {
            return methodName.equals(methodInfo.getMethodName()) && methodDesc.equals(methodInfo.getMethodDescriptor());
        }, transformations);
    }

    public MethodSensorImpl(MethodFilter filter, MethodTransformation... transformations) {
        this.filter = filter;
        this.transformations = transformations;
    }

    /**
     * Returning a array of the default transformation for a methodsensor. A enter call with all parameters included and a exit call.
     */
    public static MethodTransformation[] generateDefaultMethodTransformer(MethodInstruction startSensorMethod, MethodInstruction endSensorMethod) {
        // Exit runs before start on purpose: the exit step puts its try label before the first
        // instruction, so start code inserted afterwards lands ahead of that label and outside the
        // Throwable handler. The exit call gets no arguments, while the start call loads
        // parameters typed by the start sensor's own descriptor.
        return new MethodTransformation[] {
            new ExitMethodTransformation(endSensorMethod, null),
            new StartMethodTransformation(startSensorMethod,
                                          ParameterInstructionProvider.withAllParameters(startSensorMethod.getMethodDescriptor()))
        };
    }

    @Override
    public boolean matchMethod(ClassInfo classInfo, String methodName, String desc, boolean isClassExcluded) {
        return filter.matchMethod(classInfo, methodName, desc, isClassExcluded);
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // Each transformation gets the same startParameterIndex, which MandatoryMethodSensorImpl
        // sets to 1 for instance methods (slot 0 holds this) and 0 for static ones.
        for (MethodTransformation transformation : transformations) {
            transformation.transformMethod(methodNode, startParameterIndex);
        }
    }
}
