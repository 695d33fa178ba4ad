/*
 * Rewrites ordinary method-call instructions inside one method body. A call is handed to a sensor
 * when its owner resolves to a class matched by a sensor group and a sensor in that group matches
 * the call's name and descriptor. Calls are first collected, then filtered by owner kind and by
 * the exclusion manager, then resolved and matched. The result tells the caller whether any call
 * was transformed.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstructionInstrumentor {
    private static final Logger logger = LoggerFactory.getLogger("InstructionInstrumentor");

    private final ClassResolver classResolver;
    private final List<SensorGroup<InstructionSensor>> sensors;

    public InstructionInstrumentor(ClassResolver classResolver, List<SensorGroup<InstructionSensor>> sensors) {
        this.classResolver = classResolver;
        this.sensors = sensors;
    }

    public boolean transformMethod(ClassInfo classInfo, MethodNode node, ExclusionManager excludes) {

        boolean result = false;
        // Calls are snapshotted before any sensor runs, because each sensor receives the
        // MethodNode and may change its instruction list. As a result, instructions added by a
        // sensor are not revisited.
        List<MethodInsnNode> methodInstructions = new ArrayList<>();
        for (AbstractInsnNode instruction : node.instructions) {
            if (instruction instanceof MethodInsnNode) {
                methodInstructions.add((MethodInsnNode) instruction);
            }
        }

        for (MethodInsnNode methodInstruction : methodInstructions) {

            // Array owners such as [Ljava/lang/String;, which come from calls like clone on an
            // array, are not class names and are skipped.
            if (methodInstruction.owner.startsWith("[")) {
                continue;
            }
            // Converts the internal name to a dotted one; for example, android/webkit/WebView
            // becomes android.webkit.WebView, the form the exclusion manager and the resolver
            // receive here.
            String className = Type.getObjectType(methodInstruction.owner).getClassName();
            if (excludes.filterInvokeInstruction(className, methodInstruction.name, methodInstruction.desc)) {
                logger.debug("exclude invoke instruction {}#{}{} in {}#{}{}", className, methodInstruction.name, methodInstruction.desc, classInfo.getName(), node.name, node.desc);
                continue;
            }

            ClassInfo instructionClassInfo;
            try {
                instructionClassInfo = classResolver.resolveClass(className);
            } catch (Throwable e) {
                // The error is logged and then rethrown, so an unresolvable owner ends the whole
                // method's transformation instead of skipping only this call.
                logger.info("skip instruction with unknown method call {}#{}{} in {}#{}{}, {}", className, methodInstruction.name, methodInstruction.desc, classInfo.getName(), node.name, node.desc, e.toString());
                throw e;
            }

            // At most one sensor is applied per call; if several match, the one used is whichever
            // findAny returns.
            Optional<InstructionSensor> sensor = sensors.stream()
                    .filter(sensorGroup -> sensorGroup.matchClass(instructionClassInfo))
                    .flatMap(sensorGroup -> sensorGroup.getSensors().stream())
                    .filter(instructionSensor -> instructionSensor.matchInstruction(instructionClassInfo, methodInstruction.name, methodInstruction.desc))
                    .findAny();

            if (sensor.isPresent()) {
                logger.debug("Instrument method call {}#{} in {}#{}{}", className, methodInstruction.name, classInfo.getName(), node.name, node.desc);
                sensor.get().transform(node, methodInstruction);
                result = true;
            }
        }

        return result;
    }
}
