/*
 * Reports navigation drawer open and close events by inserting a static InstrumentorApi call at
 * the start of DrawerLayout's dispatchOnDrawerOpened and dispatchOnDrawerClosed methods.
 * generateTransformer builds two method-sensor groups, both selecting DrawerLayout by exact class
 * name, and hands them to a DefaultSubTransformer with no instruction sensors.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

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

public class SessionReplayNavDrawerTransformerFactory implements TransformerFactory {

    /**
     * Dotted name compared with getName in both group predicates.
     */
    private static final String NAV_DRAWER_CLASS = "androidx.drawerlayout.widget.DrawerLayout";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        final List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        sensors.add(generateOnDrawerOpenedSensor());
        sensors.add(generateOnDrawerClosedSensor());
        // The empty list takes the instruction-sensor slot, and the open group comes before the
        // close group.
        return new DefaultSubTransformer("NavDrawerTransformer", new ArrayList<>(),
            sensors, classResolver);
    }

    private SensorGroup<MethodSensor> generateOnDrawerOpenedSensor() {
        // Access flags of 0 describe a method with no modifiers, that is package-private, unlike
        // the public methods matched in the other factories.
        final MethodInfo dispatchOnDrawerOpened =
            new MethodInfo("dispatchOnDrawerOpened", "(Landroid/view/View;)V", 0, null, new ArrayList<>());

        // withAllParameters loads the parameters described by the given descriptor, here just the
        // drawer View, without the receiver. This matches the static target's single View
        // parameter, and the call runs before the original body.
        return new SensorGroupImpl<>(otherClassInfo -> NAV_DRAWER_CLASS.equals(otherClassInfo.getName()),
            new MethodSensor[] {
                new MethodSensorImpl(
                    dispatchOnDrawerOpened, new StartMethodTransformation(MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash("com.dynatrace.android.internal.api.InstrumentorApi"), "onNavigationDrawerOpened",
                        "(Landroid/view/View;)V"),
                        ParameterInstructionProvider.withAllParameters(
                                "(Landroid/view/View;)V")))
            });
    }

    /**
     * Mirrors the open sensor for dispatchOnDrawerClosed.
     */
    private SensorGroup<MethodSensor> generateOnDrawerClosedSensor() {
        // Same package-private access and (View)void descriptor as the open case.
        final MethodInfo dispatchOnDrawerClosed =
            new MethodInfo("dispatchOnDrawerClosed", "(Landroid/view/View;)V", 0, null, new ArrayList<>());

        // Only the target method name, onNavigationDrawerClosed, differs from the open group.
        return new SensorGroupImpl<>(otherClassInfo -> NAV_DRAWER_CLASS.equals(otherClassInfo.getName()),
            new MethodSensor[] {
                new MethodSensorImpl(
                    dispatchOnDrawerClosed, new StartMethodTransformation(MethodInstruction.createStaticMethodInstruction(
                        Utils.dotToSlash("com.dynatrace.android.internal.api.InstrumentorApi"), "onNavigationDrawerClosed",
                        "(Landroid/view/View;)V"),
                        ParameterInstructionProvider.withAllParameters(
                                "(Landroid/view/View;)V")))
        });
    }
}
