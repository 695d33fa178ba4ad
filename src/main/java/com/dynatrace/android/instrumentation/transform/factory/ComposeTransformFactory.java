/*
 * Turns a set of feature flags into a list of sensor groups and hands them to one sub-transformer
 * named ComposeTransformer. Each sensor pairs a method name and full JVM descriptor with the
 * transformation to run on that method, and each group ties its sensors to one class name. The
 * semantics flag plays two roles: it adds the pointer-event and accessibility groups, and it is
 * passed into the swipe and slider transformations. With every flag off, the sub-transformer gets
 * an empty group list.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeAccessibilityNodeTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeCheckboxTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeClickTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeCombinedClickTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeNodeTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposePullRefreshTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeRangeSliderTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeSliderTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeSwipeTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeToggleTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeTriToggleTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

/**
 * Builds the sub-transformer that wraps the callbacks of Compose clickables, toggles, swipes,
 * sliders, pull refresh and pointer events. Each group matches one exact Compose class; which
 * groups are built is chosen by the Sensors flags passed in.
 */
public class ComposeTransformFactory implements TransformerFactory {

    /**
     * Dotted names; a group matches only when ClassInfo.getName() equals one of these strings
     * exactly.
     */
    private static final String CLICKABLE = "androidx.compose.foundation.ClickableKt";
    private static final String TOGGLEABLE = "androidx.compose.foundation.selection.ToggleableKt";
    private static final String CHECKBOX = "androidx.compose.material.CheckboxKt";
    private static final String SWIPEABLE_STATE = "androidx.compose.material.SwipeableState";
    private static final String BACKWARDS_COMPAT_NODE = "androidx.compose.ui.node.BackwardsCompatNode";
    private static final String ACCESSIBILITY_DELEGATE = "androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat";
    private static final String SLIDER = "androidx.compose.material.SliderKt";
    private static final String PULL_REFRESH_STATE = "androidx.compose.material.pullrefresh.PullRefreshStateKt";

    /**
     * JVM type descriptors in the L<internal name>; form, so they can be joined without separators
     * into method descriptors such as "(" + MODIFIER + "Z" + ... + ")" + MODIFIER.
     */
    private static final String MODIFIER = "Landroidx/compose/ui/Modifier;";
    private static final String INTERACTION = "Landroidx/compose/foundation/interaction/MutableInteractionSource;";
    private static final String INDICATION = "Landroidx/compose/foundation/Indication;";
    private static final String ROLE = "Landroidx/compose/ui/semantics/Role;";
    private static final String FUNCTION0 = "Lkotlin/jvm/functions/Function0;";
    private static final String FUNCTION1 = "Lkotlin/jvm/functions/Function1;";
    private static final String COMPOSER = "Landroidx/compose/runtime/Composer;";
    private static final String FLOAT_RANGE = "Lkotlin/ranges/ClosedFloatingPointRange;";

    /**
     * Read on each generateTransformer call; the instance holds no other state.
     */
    private final Sensors sensors;

    public ComposeTransformFactory(Sensors sensors) {
        this.sensors = sensors;
    }

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // Filled in flag order; the list is still passed on when no flag adds a group.
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();

        // This one flag covers three classes: clickable and combined clickable, toggleable and
        // tri-state toggleable, and the material Checkbox.
        if (sensors.composeClickable) {
            // The name, suffix included, and the descriptor are handed to MethodInfo as written;
            // combinedClickable takes an extra String and three Function0 callbacks, where
            // clickable takes one.
            methodSensors.add(group(CLICKABLE,
                    sensor("clickable-O2vRcR0", "(" + MODIFIER + INTERACTION + INDICATION + "ZLjava/lang/String;" + ROLE + FUNCTION0 + ")" + MODIFIER,
                            new ComposeClickTransformation()),
                    sensor("combinedClickable-XVZzFYc", "(" + MODIFIER + INTERACTION + INDICATION + "ZLjava/lang/String;" + ROLE + "Ljava/lang/String;"
                                    + FUNCTION0 + FUNCTION0 + FUNCTION0 + ")" + MODIFIER,
                            new ComposeCombinedClickTransformation())));
            // Toggleable's callback is a Function1 while the tri-state variant takes a Function0,
            // so their descriptors differ beyond the state parameter.
            methodSensors.add(group(TOGGLEABLE,
                    sensor("toggleable-O2vRcR0", "(" + MODIFIER + "Z" + INTERACTION + INDICATION + "Z" + ROLE + FUNCTION1 + ")" + MODIFIER,
                            new ComposeToggleTransformation()),
                    sensor("triStateToggleable-O2vRcR0", "(" + MODIFIER + "Landroidx/compose/ui/state/ToggleableState;" + INTERACTION + INDICATION + "Z"
                                    + ROLE + FUNCTION0 + ")" + MODIFIER,
                            new ComposeTriToggleTransformation())));
            // Unlike the modifier functions above, Checkbox takes a Composer and two ints and
            // returns void.
            methodSensors.add(group(CHECKBOX,
                    sensor("Checkbox", "(Z" + FUNCTION1 + MODIFIER + "Z" + INTERACTION + "Landroidx/compose/material/CheckboxColors;" + COMPOSER + "II)V",
                            new ComposeCheckboxTransformation())));
        }

        // performFling is a suspend function, hence the Continuation parameter and the Object
        // return type; the semantics flag is forwarded to the transformation even when the
        // semantics groups themselves are off.
        if (sensors.composeSwipeable) {
            methodSensors.add(group(SWIPEABLE_STATE,
                    sensor("performFling", "(FLkotlin/coroutines/Continuation;)Ljava/lang/Object;",
                            new ComposeSwipeTransformation(sensors.composeSemantics))));
        }

        // This flag alone adds hooks on pointer-event dispatch and on accessibility actions,
        // independent of the clickable flag.
        if (sensors.composeSemantics) {
            methodSensors.add(group(BACKWARDS_COMPAT_NODE,
                    sensor("onPointerEvent-H0pRuoY",
                            "(Landroidx/compose/ui/input/pointer/PointerEvent;Landroidx/compose/ui/input/pointer/PointerEventPass;J)V",
                            new ComposeNodeTransformation())));
            methodSensors.add(group(ACCESSIBILITY_DELEGATE,
                    sensor("performActionHelper", "(IILandroid/os/Bundle;)Z", new ComposeAccessibilityNodeTransformation())));
        }

        if (sensors.composeSlider) {
            // Slider and RangeSlider share one group on SliderKt. They differ in the first
            // parameter, a float versus a ClosedFloatingPointRange, and RangeSlider has no
            // MutableInteractionSource.
            methodSensors.add(group(SLIDER,
                    sensor("Slider", "(F" + FUNCTION1 + MODIFIER + "Z" + FLOAT_RANGE + "I" + FUNCTION0 + INTERACTION
                                    + "Landroidx/compose/material/SliderColors;" + COMPOSER + "II)V",
                            new ComposeSliderTransformation(sensors.composeSemantics)),
                    sensor("RangeSlider", "(" + FLOAT_RANGE + FUNCTION1 + MODIFIER + "Z" + FLOAT_RANGE + "I" + FUNCTION0
                                    + "Landroidx/compose/material/SliderColors;" + COMPOSER + "II)V",
                            new ComposeRangeSliderTransformation(sensors.composeSemantics))));
        }

        if (sensors.composePullRefresh) {
            // Hooks the remember function that returns a PullRefreshState, not the state class
            // itself.
            methodSensors.add(group(PULL_REFRESH_STATE,
                    sensor("rememberPullRefreshState-UuyPYSY",
                            "(Z" + FUNCTION0 + "FF" + COMPOSER + "II)Landroidx/compose/material/pullrefresh/PullRefreshState;",
                            new ComposePullRefreshTransformation())));
        }

        // Only the method-sensor groups carry content here; the other list is empty, and the
        // resolver is passed on as received.
        return new DefaultSubTransformer("ComposeTransformer", new ArrayList<>(), methodSensors, classResolver);
    }

    /**
     * Only the exact Compose class matches, not its subclasses.
     */
    private static SensorGroup<MethodSensor> group(String className, MethodSensor... sensors) {
        // The constant is on the left of equals, so a ClassInfo whose name is null simply fails to
        // match.
        return new SensorGroupImpl<>(classInfo -> className.equals(classInfo.getName()), sensors);
    }

    /**
     * Each sensor describes a public method by name and descriptor; the remaining MethodInfo
     * arguments are null and a fresh empty list.
     */
    private static MethodSensor sensor(String methodName, String methodDescriptor, MethodTransformation transformation) {
        return new MethodSensorImpl(new MethodInfo(methodName, methodDescriptor, Opcodes.ACC_PUBLIC, null, new ArrayList<>()),
                transformation);
    }

    /**
     * Immutable once built, and creatable only through the Builder, since the constructor is
     * private.
     */
    public static class Sensors implements Serializable {
        private final boolean composeClickable;
        private final boolean composeSwipeable;
        private final boolean composeSemantics;
        private final boolean composeSlider;
        private final boolean composePullRefresh;

        private Sensors(boolean composeClickable, boolean composeSwipeable, boolean composeSemantics, boolean composeSlider,
                        boolean composePullRefresh) {
            this.composeClickable = composeClickable;
            this.composeSwipeable = composeSwipeable;
            this.composeSemantics = composeSemantics;
            this.composeSlider = composeSlider;
            this.composePullRefresh = composePullRefresh;
        }

        /**
         * Every flag starts false, so build() on a fresh Builder yields a Sensors that enables no
         * group. Each setter returns this for chaining, and a later call overwrites an earlier
         * one.
         */
        public static class Builder {
            private boolean composeClickable = false;
            private boolean composeSwipeable = false;
            private boolean composeSemantics = false;
            private boolean composeSlider = false;
            private boolean composePullRefresh = false;

            public Builder withComposeClickable(boolean composeClickable) {
                this.composeClickable = composeClickable;
                return this;
            }

            public Builder withComposeSwipeable(boolean composeSwipeable) {
                this.composeSwipeable = composeSwipeable;
                return this;
            }

            public Builder withComposeSemantics(boolean composeSemantics) {
                this.composeSemantics = composeSemantics;
                return this;
            }

            public Builder withComposeSlider(boolean composeSlider) {
                this.composeSlider = composeSlider;
                return this;
            }

            public Builder withComposePullRefresh(boolean composePullRefresh) {
                this.composePullRefresh = composePullRefresh;
                return this;
            }

            /**
             * Copies the current values, so changing the Builder afterwards does not affect a
             * Sensors already built.
             */
            public Sensors build() {
                return new Sensors(composeClickable, composeSwipeable, composeSemantics, composeSlider, composePullRefresh);
            }
        }
    }
}
