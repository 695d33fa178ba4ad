/*
 * Redirects calls that register check-change listeners on RadioGroup and CompoundButton to static
 * InstrumentorApi methods, so listener registration passes through the instrumentation API.
 * generateTransformer builds one instruction-sensor group per widget class, each holding a single
 * ReplaceInstructionSensor, and passes them to a DefaultSubTransformer with an empty method-sensor
 * list. Both builders follow the same pattern and differ only in the widget class and its listener
 * type.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInstruction;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SessionReplayCompoundButtonTransformerFactory implements TransformerFactory {

    /**
     * Dotted names. They are converted to slash form with Utils.dotToSlash for the call being
     * matched, and resolved through the ClassResolver for the sensor group.
     */
    private static final String COMPOUND_BUTTON = "android.widget.CompoundButton";
    private static final String RADIO_GROUP = "android.widget.RadioGroup";

    @Override
    public SubTransformer generateTransformer(final ClassResolver classResolver) throws Exception {
        final List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
        instructionSensors.add(generateOnRadioGroupCheckedSensors(classResolver));
        instructionSensors.add(generateCompoundButtonCheckedSensors(classResolver));
        // The instruction sensors go in the second constructor argument, and the empty list in the
        // third takes the place of method sensors.
        return new DefaultSubTransformer("CompoundButtonTransformer", instructionSensors,
                new ArrayList<>(), classResolver);
    }

    private SensorGroup<InstructionSensor> generateOnRadioGroupCheckedSensors(final ClassResolver classResolver) {
        // The static target takes the receiver first and the listener second, which is the order
        // an instance call already leaves them on the operand stack. For
        // rg.setOnCheckedChangeListener(l) the stack holds rg then l, so the replacement call
        // consumes the same two values with no extra instructions.
        final MethodInstruction setOnCheckedSignature = MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash("com.dynatrace.android.internal.api.InstrumentorApi"), "setOnCheckedChangedListener",
                "(Landroid/widget/RadioGroup;Landroid/widget/RadioGroup$OnCheckedChangeListener;)V");
        return new SensorGroupImpl<>(
                classResolver.resolveClass(RADIO_GROUP), new InstructionSensor[] {
                new ReplaceInstructionSensor(
                        MethodInstruction.createPublicMethodInstruction(
                                Utils.dotToSlash(RADIO_GROUP),
                                "setOnCheckedChangeListener",
                                "(Landroid/widget/RadioGroup$OnCheckedChangeListener;)V"),
                        setOnCheckedSignature)
        });
    }

    private SensorGroup<InstructionSensor> generateCompoundButtonCheckedSensors(final ClassResolver classResolver) {
        // Same replacement as for RadioGroup, but typed for CompoundButton and its own nested
        // OnCheckedChangeListener interface. The static method keeps the same name, and the JVM
        // tells the two overloads apart by these descriptors.
        final MethodInstruction setOnCheckedSignature = MethodInstruction.createStaticMethodInstruction(
                Utils.dotToSlash("com.dynatrace.android.internal.api.InstrumentorApi"), "setOnCheckedChangedListener",
                "(Landroid/widget/CompoundButton;Landroid/widget/CompoundButton$OnCheckedChangeListener;)V");
        return new SensorGroupImpl<>(
                classResolver.resolveClass(COMPOUND_BUTTON), new InstructionSensor[] {
                new ReplaceInstructionSensor(
                        MethodInstruction.createPublicMethodInstruction(
                                Utils.dotToSlash(COMPOUND_BUTTON),
                                "setOnCheckedChangeListener",
                                "(Landroid/widget/CompoundButton$OnCheckedChangeListener;)V"),
                        setOnCheckedSignature)
        });
    }

}
