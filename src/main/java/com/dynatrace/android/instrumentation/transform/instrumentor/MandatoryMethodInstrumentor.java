/*
 * For each sensor group whose class matcher accepts the class, each mandatory-method sensor in it
 * looks for one existing method that it matches. A found method that has code is handed to the
 * sensor to rewrite. When no method matches, the sensor may build a new method node, which is
 * appended to the class. The exclusion manager, keyed by the dot-notation class name, can veto
 * both the rewrite and the addition, and the result tells the caller whether the class node was
 * changed.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;

import java.util.List;
import java.util.Optional;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MandatoryMethodInstrumentor {

    private static final Logger logger = LoggerFactory.getLogger("MandatoryMethodInstrumentor");

    private final List<SensorGroup<MandatoryMethodSensor>> sensors;

    public MandatoryMethodInstrumentor(final List<SensorGroup<MandatoryMethodSensor>> sensors) {
        this.sensors = sensors;
    }

    public boolean transformClass(final ClassInfo classInfo, final ClassNode classNode, final ExclusionManager exclusionManager) {

        boolean modified = false;
        for (final SensorGroup<MandatoryMethodSensor> group : sensors) {
            if (!group.matchClass(classInfo)) {
                continue;
            }

            // check for all requested methods if we find a match. If not, create a new method node that is added
            // in case transformForMissingMethod of the sensor returns one.
            for (final MandatoryMethodSensor methodSensor : group.getSensors()) {

                // findAny stops at one match, so a sensor rewrites at most one method per class.
                // The stream is rebuilt for each sensor, so a method added by an earlier sensor
                // can match a later one.
                final Optional<MethodNode> result = classNode.methods.stream()
                        .filter(methodNode -> methodSensor.matchMethod(classInfo, methodNode.name, methodNode.desc, false))
                        .findAny();

                if (result.isPresent()) {
                    // found method
                    final MethodNode methodNode = result.get();

                    // Abstract and native methods have no instructions; continue moves on to the
                    // next sensor without trying to create a method.
                    if ((methodNode.instructions == null) || (methodNode.instructions.size() == 0)) {
                        logger.debug("Ignore method with empty instruction list: {}#{}{}", classInfo.getName(), methodNode.name, methodNode.desc);
                        continue;
                    }
                    if (!exclusionManager.filterMethod(classNode.name.replaceAll("/", "."), methodNode.name, methodNode.desc)) {
                        logger.debug("Instrumented method {}#{}{}", classInfo.getName(), methodNode.name, methodNode.desc);
                        // Passes 1 when the method is not static and 0 otherwise, as the local
                        // slot where its parameters begin.
                        methodSensor.transformMethod(methodNode, (methodNode.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0);
                        modified = true;
                    }
                } else {
                    // method not found, check if we should create a new method node. otherwise skip this method
                    final MethodNode methodNode = methodSensor.transformForMissingMethod(classNode, classInfo);
                    // A null result means the sensor does not need the method, so nothing is added
                    // and modified stays unchanged.
                    if (methodNode != null) {
                        if (!exclusionManager.filterMethod(classNode.name.replaceAll("/", "."), methodNode.name, methodNode.desc)) {
                            // if we created a new method node, add it here.
                            logger.debug("Added method {}#{}{}", classInfo.getName(), methodNode.name, methodNode.desc);
                            classNode.methods.add(methodNode);
                            modified = true;
                        }
                    }
                }
            }
        }
        return modified;
    }
}
