package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.util.Utils;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * This MethodSensor is used to instrument mandatory method, which needs to create a synthetic method if the method is not overwritten.
 */
public class MandatoryMethodSensorImpl extends MethodSensorImpl implements MandatoryMethodSensor {
    private final MethodInfo methodInfo;

    public MandatoryMethodSensorImpl(MethodInfo methodInfo, MethodTransformation... transformations) {
        super(methodInfo, transformations);
        this.methodInfo = methodInfo;
    }

    /**
     * Called when this mandatory method is not found in the classInfo
     */
    @Override
    public MethodNode transformForMissingMethod(ClassNode classNode, ClassInfo inspectionResult) {
        // The generated method targets the superclass, so the instrumented override can still
        // reach the inherited behaviour.
        MethodNode node = Utils.generateSyntheticMethod(classNode.superName, methodInfo, methodInfo.getMethodName(), true);

        // Instance methods keep "this" in slot 0, so their parameters start at slot 1; static
        // methods start at 0.
        int startParameterIndex = (node.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
        // Runs the same transformations as for an existing method, so a generated and a declared
        // method get identical hooks.
        transformMethod(node, startParameterIndex);
        return node;
    }
}
