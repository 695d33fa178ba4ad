/*
 * Adds a session-replay hook for Compose layout. When the class named
 * androidx.compose.ui.platform.AndroidComposeView is transformed, its public
 * onLayoutChange(LayoutNode) method is paired with a start-of-method transformation that calls the
 * static InstrumentorComposeApi.onLayoutChange. The sub-transformer carries this single method
 * sensor group and no instruction sensors.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay.compose;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

import static org.objectweb.asm.Opcodes.ACC_PUBLIC;

public class SessionReplayComposeTransformerFactory implements TransformerFactory {
    private static final String ANDROID_COMPOSE_VIEW_SOURCE = "androidx.compose.ui.platform.AndroidComposeView";
    private static final String ON_LAYOUT_CHANGE_FUNCTION_NAME = "onLayoutChange";
    /**
     * This descriptor is used both to match the method and to derive which parameters are pushed
     * for the hook, and sharing one constant keeps the two uses in step.
     */
    private static final String ON_LAYOUT_CHANGE_DESCRIPTION = "(Landroidx/compose/ui/node/LayoutNode;)V";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> methodSensorList = new ArrayList<>();
        methodSensorList.add(generateOnLayoutChangeSensor());
        // The transformer is named after the factory's simple class name, and its instruction
        // sensor list is empty.
        return new DefaultSubTransformer(SessionReplayComposeTransformerFactory.class.getSimpleName(), new ArrayList<>(), methodSensorList, classResolver);
    }

    /**
     * withAllParameters supplies only the method's parameters and not this, so the hook's
     * one-argument descriptor receives the LayoutNode passed to onLayoutChange.
     */
    private SensorGroup<MethodSensor> generateOnLayoutChangeSensor() {
        MethodInfo methodInfo = new MethodInfo(
                ON_LAYOUT_CHANGE_FUNCTION_NAME,
                ON_LAYOUT_CHANGE_DESCRIPTION,
                ACC_PUBLIC, null, new ArrayList<>()
        );
        // The predicate compares the exact dotted class name, so no other class is matched,
        // including subclasses.
        return new SensorGroupImpl<>(
                classInfo -> ANDROID_COMPOSE_VIEW_SOURCE.equals(classInfo.getName()),
                new MethodSensorImpl(
                        methodInfo,
                        new StartMethodTransformation(
                                MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.compose.InstrumentorComposeApi"), "onLayoutChange", "(Landroidx/compose/ui/layout/LayoutInfo;)V"),
                                ParameterInstructionProvider.withAllParameters(ON_LAYOUT_CHANGE_DESCRIPTION)
                        )
                )
        );
    }

}
