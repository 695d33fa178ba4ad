/*
 * Builds a lifecycle sub-transformer whose one mandatory method sensor targets onCreate ()V in
 * classes resolved for android.app.Application. The sensor's start transformation passes this to
 * the static Callback.onCreate. mandatoryClasses names a class under the com.dynatrace.android.app
 * package instead of the interface's empty default.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.Opcodes;

import static com.dynatrace.android.instrumentation.MethodInstruction.createStaticMethodInstruction;

public class LifecycleTransformerFactory implements TransformerFactory {

    private static final String APPLICATION = "android.app.Application";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // LifecycleSubTransformer takes only mandatory-method sensor groups. Unlike
        // DefaultSubTransformer, it is given no class resolver and no instruction sensors.
        List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateApplicationSensors(classResolver));
        return new LifecycleSubTransformer("LifecycleTransformer", methodSensors);
    }

    @Override
    public List<String> mandatoryClasses() {
        return Collections.singletonList("com.dynatrace.android.app.Application");
    }

    private SensorGroup<MandatoryMethodSensor> generateApplicationSensors(ClassResolver classResolver) {
        // Describes a public onCreate with no parameters and no return value; the null and the
        // empty list fill the remaining MethodInfo arguments.
        MethodInfo methodInfo = new MethodInfo("onCreate", "()V", Opcodes.ACC_PUBLIC, null, new ArrayList<>());

        // The callback descriptor is assembled from the dotted constant. dotToSlash gives
        // android/app/Application, so the string becomes (Landroid/app/Application;)V: one
        // reference parameter, matching the this pushed by withThis.
        return new SensorGroupImpl<>(classResolver.resolveClass(APPLICATION),
                new MandatoryMethodSensor[]{
                        new MandatoryMethodSensorImpl(
                                methodInfo,
                                new StartMethodTransformation(createStaticMethodInstruction(
                                        Utils.dotToSlash("com.dynatrace.android.callback.Callback"),
                                        "onCreate",
                                        "(" + 'L' + Utils.dotToSlash(APPLICATION) + ';' + ")V"
                                ), ParameterInstructionProvider.withThis())
                        )});
    }
}
