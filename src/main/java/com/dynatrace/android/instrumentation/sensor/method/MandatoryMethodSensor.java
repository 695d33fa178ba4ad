/*
 * Extends a method sensor with a hook that builds and returns a method node for a class lacking
 * the method.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.ClassInfo;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public interface MandatoryMethodSensor extends MethodSensor {
    MethodNode transformForMissingMethod(ClassNode classNode, ClassInfo inspectionResult);
}
