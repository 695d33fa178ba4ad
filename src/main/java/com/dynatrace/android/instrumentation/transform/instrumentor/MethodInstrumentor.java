/*
 * Applies each method sensor that matches a given method to that method's node, taking sensors
 * only from groups whose class matcher accepts the class. Matching uses the method's name and
 * descriptor, and the result reports whether any sensor matched.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;

import java.util.List;
import java.util.stream.Collectors;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodInstrumentor {

    private static final Logger logger = LoggerFactory.getLogger("MethodInstrumentor");
    private final List<SensorGroup<MethodSensor>> sensors;

    public MethodInstrumentor(final List<SensorGroup<MethodSensor>> sensors) {
        this.sensors = sensors;
    }

    public boolean transformMethod(final ClassInfo classInfo, final MethodNode methodNode) {

        // All matches are collected before any sensor runs, so rewrites by one sensor cannot
        // change which sensors are chosen.
        final List<MethodSensor> matches = sensors.stream()
                .filter(group -> group.matchClass(classInfo))
                .flatMap(g -> g.getSensors().stream())
                .filter(methodSensor -> methodSensor.matchMethod(classInfo, methodNode.name, methodNode.desc, false))
                .collect(Collectors.toList());
        // modified is true as soon as one sensor matched; it does not check whether that sensor
        // actually changed an instruction.
        final boolean modified = matches.size() > 0;
        if (modified) {
            logger.debug("Instrumented method {}#{}{}", classInfo.getName(), methodNode.name, methodNode.desc);
        }
        for (final MethodSensor methodSensor : matches) {
            // Sensors run in list order on the same node, so each one sees the instructions left
            // by the ones before it. Parameters of instance methods start at slot 1, because slot
            // 0 holds this.
            methodSensor.transformMethod(methodNode, (methodNode.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0);
        }
        return modified;
    }
}
