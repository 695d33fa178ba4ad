/*
 * Registers session-replay hooks for list adapters. Call sites of
 * AbsListView.setAdapter(ListAdapter) are paired with the static InstrumentorApi.setAdapter(View,
 * ListAdapter) through an insert-before instruction sensor. RecyclerView's own setAdapter(Adapter)
 * method is paired with a start-of-method transformation that calls
 * RecyclerViewCallback.setAdapter. Both sensor groups are built fresh on each generateTransformer
 * call and handed to one DefaultSubTransformer, instruction sensors first and method sensors
 * second.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertBeforeInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.objectweb.asm.Opcodes.ACC_PUBLIC;

public class SessionReplayTableReloadTransformerFactory implements TransformerFactory {
    private static final Logger logger = LoggerFactory.getLogger(SessionReplayTableReloadTransformerFactory.class.getSimpleName());
    private static final String ABS_LIST_VIEW = "android.widget.AbsListView";
    private static final String RECYCLER_VIEW = "androidx.recyclerview.widget.RecyclerView";

    @Override
    public SubTransformer generateTransformer(ClassResolver resolver) throws Exception {
        List<SensorGroup<MethodSensor>> methodSensorList = new ArrayList<>();
        methodSensorList.add(generateRecyclerViewTableReloadSensor());
        // The constructor takes instruction sensor groups before method sensor groups, and here
        // each list holds exactly one group.
        return new DefaultSubTransformer("SessionReplayTableReloadTransformer", Collections.singletonList(generateAbsListSensors(resolver)), methodSensorList, resolver);
    }

    private SensorGroup<InstructionSensor> generateAbsListSensors(ClassResolver resolver) {
        // The hook descriptor adds a leading View to the original (ListAdapter)V, so it takes the
        // call's receiver followed by its single argument.
        InsertBeforeInstructionSensor sensorListSetAdapter = new InsertBeforeInstructionSensor(
                MethodInstruction.createPublicMethodInstruction(Utils.dotToSlash(ABS_LIST_VIEW), "setAdapter", "(Landroid/widget/ListAdapter;)V"),
                MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.InstrumentorApi"), "setAdapter", "(Landroid/view/View;Landroid/widget/ListAdapter;)V"));
        // The group's class comes from resolving AbsListView; nothing catches a resolution
        // failure, so it propagates out of generateTransformer.
        return new SensorGroupImpl<>(resolver.resolveClass(ABS_LIST_VIEW), sensorListSetAdapter);
    }

    /**
     * The injected call receives this followed by every parameter of setAdapter, which matches the
     * hook's (RecyclerView, Adapter) descriptor; the descriptor given to withThisAndAllParameters
     * has to stay equal to the sensed method's descriptor.
     */
    private SensorGroup<MethodSensor> generateRecyclerViewTableReloadSensor() {
        // Matching is by exact dotted name, so this predicate selects only
        // androidx.recyclerview.widget.RecyclerView itself and no subclass with another name.
        return new SensorGroupImpl<>(classInfo -> RECYCLER_VIEW.equals(classInfo.getName()), new MethodSensorImpl(
                new MethodInfo(
                        "setAdapter",
                        "(Landroidx/recyclerview/widget/RecyclerView$Adapter;)V",
                        ACC_PUBLIC,
                        null,
                        new ArrayList<>()
                ),
                new StartMethodTransformation(
                        MethodInstruction.createStaticMethodInstruction(Utils.dotToSlash("com.dynatrace.android.internal.api.recyclerview.callback.RecyclerViewCallback"), "setAdapter",
                                "(Landroidx/recyclerview/widget/RecyclerView;Landroidx/recyclerview/widget/RecyclerView$Adapter;)V"),
                        ParameterInstructionProvider.withThisAndAllParameters("(Landroidx/recyclerview/widget/RecyclerView$Adapter;)V")
                )
        ));
    }
}
