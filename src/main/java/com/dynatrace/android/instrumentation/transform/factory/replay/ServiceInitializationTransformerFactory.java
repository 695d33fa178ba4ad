/*
 * Injects a call at the start of Application.onCreate that hands the application instance to the
 * static InstrumentorApi.startReplayProcess method. generateTransformer builds one sensor group
 * for the resolved android.app.Application class and wraps it in a LifecycleSubTransformer, while
 * mandatoryClasses separately names the single class this factory requires.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.Opcodes;

public class ServiceInitializationTransformerFactory implements TransformerFactory {

    /**
     * Dotted class name, resolved through the ClassResolver to pick the class whose onCreate is
     * instrumented.
     */
    private static final String APPLICATION = "android.app.Application";

    @Override
    public SubTransformer generateTransformer(final ClassResolver classResolver) throws Exception {
        // The list holds a single sensor group, which LifecycleSubTransformer receives together
        // with the transformer's name.
        final List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(generateApplicationSensors(classResolver));
        return new LifecycleSubTransformer("SessionReplayAutoStartTransformer", methodSensors);
    }

    @Override
    public List<String> mandatoryClasses() {
        // singletonList returns an immutable one-element list, so callers cannot add to it.
        return Collections.singletonList("com.dynatrace.android.app.Application");
    }

    private SensorGroup<MandatoryMethodSensor> generateApplicationSensors(final ClassResolver classResolver) {
        // Matches onCreate by name, the no-argument void descriptor and public access.
        final MethodInfo methodInfo =
                new MethodInfo("onCreate", "()V", Opcodes.ACC_PUBLIC, null, new ArrayList<>());

        // starts the replay process at the beginning of Application.onCreate
        final StartMethodTransformation sessionReplayAutoStartTransformation =
                new StartMethodTransformation(MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash(
                                "com.dynatrace.android.internal.api.InstrumentorApi"), "startReplayProcess",
                        "(Landroid/app/Application;)V"),
                        ParameterInstructionProvider.withThis());
        // withThis supplies only the receiver, which fits the static target's single Application
        // parameter. The sensor is a MandatoryMethodSensorImpl pairing the onCreate description
        // with that transformation.
        return new SensorGroupImpl<>(classResolver.resolveClass(APPLICATION), new MandatoryMethodSensor[] {
                new MandatoryMethodSensorImpl(methodInfo, sessionReplayAutoStartTransformation)
        });
    }

}
