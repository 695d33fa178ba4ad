/*
 * Applies mandatory method sensors at class level. transformClass hands the whole class to a
 * MandatoryMethodInstrumentor, per-method rewriting is never done, and shouldBeInstrumented
 * excludes no class.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.instrumentor.MandatoryMethodInstrumentor;

import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class LifecycleSubTransformer implements SubTransformer {
    private final MandatoryMethodInstrumentor methodInstrumentor;

    private final String name;

    public LifecycleSubTransformer(String name, List<SensorGroup<MandatoryMethodSensor>> methodSensors) {
        this.name = name;

        // The instrumentor is the only holder of the sensor groups; the transformer keeps no field
        // for them.
        this.methodInstrumentor = new MandatoryMethodInstrumentor(methodSensors);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean transformClass(ClassInfo classInfo, ClassNode clNode, ExclusionManager exclusionManager) {
        return methodInstrumentor.transformClass(classInfo, clNode, exclusionManager);
    }

    @Override
    public boolean transformMethod(ClassInfo classInfo, ClassNode clNode, MethodNode methodNode, ExclusionManager exclusionManager) {
        // Always false because this transformer changes nothing per method and leaves all edits to
        // transformClass.
        return false;
    }

    @Override
    public boolean shouldBeInstrumented(ClassInfo classInfo) {
        // Every class is offered to transformClass; any narrowing is left to the instrumentor and
        // the exclusion manager.
        return true;
    }
}
