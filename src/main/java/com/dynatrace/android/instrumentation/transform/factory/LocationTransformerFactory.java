/*
 * Builds a sub-transformer with one method sensor group and no instruction sensors, targeting
 * onLocationChanged in classes resolved for android.location.LocationListener. At the start of
 * that method, the sensor calls Dynatrace.setGpsLocation and forwards every parameter of
 * onLocationChanged. Because the callback's descriptor is reused for the call, the Location
 * argument is passed straight through.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

import static com.dynatrace.android.instrumentation.MethodInstruction.createStaticMethodInstruction;

public class LocationTransformerFactory implements TransformerFactory {

    private static final String LOCATION_LISTENER = "android.location.LocationListener";
    /**
     * Shared by the matched method and the setGpsLocation call, so editing it changes both. The
     * two must keep identical parameter lists for withAllParameters to line up with the call.
     */
    private static final String ON_LOCATION_CHANGED_DESCRIPTION = "(Landroid/location/Location;)V";
    private static final String DYNATRACE = "com.dynatrace.android.agent.Dynatrace";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        sensors.add(generateLocationListenerSensors(classResolver));
        // The argument order here is instruction sensors first and method sensors second, so the
        // empty list is the instruction side.
        return new DefaultSubTransformer("LocationTransformer", new ArrayList<>(), sensors, classResolver);
    }

    private SensorGroup<MethodSensor> generateLocationListenerSensors(ClassResolver classResolver) {
        // ACC_ABSTRACT together with ACC_PUBLIC matches how an interface method such as
        // onLocationChanged is declared, since it has no body of its own.
        MethodInfo methodInfo = new MethodInfo("onLocationChanged", ON_LOCATION_CHANGED_DESCRIPTION, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, null, new ArrayList<>());
        return new SensorGroupImpl<>(classResolver.resolveClass(LOCATION_LISTENER),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new StartMethodTransformation(createStaticMethodInstruction(
                                        Utils.dotToSlash(DYNATRACE),
                                        "setGpsLocation",
                                        ON_LOCATION_CHANGED_DESCRIPTION),
                                        ParameterInstructionProvider.withAllParameters(ON_LOCATION_CHANGED_DESCRIPTION)
                                )
                        )
                });
    }

}
