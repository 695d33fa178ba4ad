/*
 * Rewrites method bytecode by running three instrumentors built from one set of sensor groups.
 * Instruction sensors drive call-site rewriting, method sensors drive whole-method changes, and
 * the lambda instrumentor receives both. No class-level work is done, so every change comes
 * through transformMethod. A class is skipped whenever one of its own instruction sensor groups
 * matches it.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.instrumentor.InstructionInstrumentor;
import com.dynatrace.android.instrumentation.transform.instrumentor.LambdaInstrumentor;
import com.dynatrace.android.instrumentation.transform.instrumentor.MethodInstrumentor;

import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class DefaultSubTransformer implements SubTransformer {
    private final InstructionInstrumentor instructionInstrumentor;
    private final MethodInstrumentor methodInstrumentor;
    private final LambdaInstrumentor lambdaInstrumentor;

    private final String name;
    private final List<SensorGroup<InstructionSensor>> instructionSensors;
    private final List<SensorGroup<MethodSensor>> methodSensors;

    public DefaultSubTransformer(String name, List<SensorGroup<InstructionSensor>> instructionSensors, List<SensorGroup<MethodSensor>> methodSensors, ClassResolver classResolver) {
        this.name = name;
        this.instructionSensors = instructionSensors;
        this.methodSensors = methodSensors;

        // instructionSensors is handed to two instrumentors and methodSensors to two; the lambda
        // instrumentor needs both lists plus the resolver.
        this.instructionInstrumentor = new InstructionInstrumentor(classResolver, instructionSensors);
        this.methodInstrumentor = new MethodInstrumentor(methodSensors);
        this.lambdaInstrumentor = new LambdaInstrumentor(classResolver, instructionSensors, methodSensors);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean transformClass(ClassInfo classInfo, ClassNode clNode, ExclusionManager exclusionManager) {
        return false;
    }

    @Override
    public boolean transformMethod(ClassInfo classInfo, ClassNode clNode, MethodNode methodNode, ExclusionManager exclusionManager) {
        boolean modifiedCode = false;
        // The non-short-circuit |= makes each instrumentor run even after an earlier one reports a
        // change, where || would skip the later ones. The result is true if any of the three
        // changed the method.
        modifiedCode |= instructionInstrumentor.transformMethod(classInfo, methodNode, exclusionManager);
        modifiedCode |= methodInstrumentor.transformMethod(classInfo, methodNode);
        modifiedCode |= lambdaInstrumentor.transformMethod(clNode, methodNode, exclusionManager);
        return modifiedCode;
    }

    @Override
    public boolean shouldBeInstrumented(ClassInfo classInfo) {
        // True only when no instruction sensor group matches this class, so classes matched by its
        // own groups are not rewritten by this transformer. With an empty instruction list,
        // noneMatch returns true for every class.
        return instructionSensors.stream().noneMatch(e -> e.matchClass(classInfo));
    }
}
