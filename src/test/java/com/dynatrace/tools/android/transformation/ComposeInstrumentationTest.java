/*
 * Checks that turning on Compose user actions makes the factory rewrite Compose library classes.
 * Clickable modifiers build a click callback wrapper, sliders fetch remembered callbacks, and
 * pagers hand a page-changed callback to a setter that is added to PagerState. Each test
 * instruments a class by name and reads the result back into an ASM tree. It then compares the
 * ordered calls, given as owner.method strings, with the expected list.
 */
package com.dynatrace.tools.android.transformation;

import static com.dynatrace.tools.android.AgpDriver.calls;
import static com.dynatrace.tools.android.AgpDriver.configuration;
import static com.dynatrace.tools.android.AgpDriver.factory;
import static com.dynatrace.tools.android.AgpDriver.instrument;
import static com.dynatrace.tools.android.AgpDriver.methodNames;
import static com.dynatrace.tools.android.AgpDriver.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.ClassNode;

class ComposeInstrumentationTest {

    private static final String CLICKABLE = "androidx.compose.foundation.ClickableKt";
    private static final String SLIDER = "androidx.compose.material.SliderKt";

    @Test
    void clickablesAndSlidersGetTheirWrappers() {
        var factory = factory(configuration(c -> c.userActions(u -> u.composeEnabled(true))));
        ClassNode clickable = read(instrument(factory, CLICKABLE));
        assertTrue(calls(clickable, "clickable-O2vRcR0").contains("com/dynatrace/android/compose/ClickableComposeCallback.<init>"));
        // Only the main method builds the wrapper; its Kotlin default-argument variant must not,
        // or it would be checked for the same constructor call.
        assertFalse(calls(clickable, "clickable-O2vRcR0$default").contains("com/dynatrace/android/compose/ClickableComposeCallback.<init>"));
        // subList(0, 2) pins both the position and the order: the finished-callback helper is
        // called first, then the value-change helper, before any other call in Slider.
        assertEquals(List.of("com/dynatrace/android/compose/slider/SliderRememberKt.rememberSliderValueFinishedCallback",
                        "com/dynatrace/android/compose/slider/SliderRememberKt.rememberSliderOnValueChangeCallback"),
                calls(read(instrument(factory, SLIDER)), "Slider").subList(0, 2));
    }

    @Test
    void switchedOffSensorLeavesItsTargetAlone() {
        // Only the slider sensor is off here, so the test checks both sides: Slider stays
        // untouched while clickable is still wrapped.
        var factory = factory(configuration(c -> c.userActions(u -> {
            u.composeEnabled(true);
            u.sensors(s -> s.composeSlider(false));
        })));
        assertFalse(calls(read(instrument(factory, SLIDER)), "Slider").contains(
                "com/dynatrace/android/compose/slider/SliderRememberKt.rememberSliderValueFinishedCallback"));
        assertTrue(calls(read(instrument(factory, CLICKABLE)), "clickable-O2vRcR0").contains(
                "com/dynatrace/android/compose/ClickableComposeCallback.<init>"));
    }

    @Test
    void pagerSetsThePageChangedCallbackThatPagerStateNowHas() {
        var factory = factory(configuration(c -> c.userActions(u -> u.composeEnabled(true))));
        // The callback is constructed and then passed straight to the setter, so these two calls
        // must be the first two in Pager-wKDqQAw.
        assertEquals(List.of("com/dynatrace/android/compose/pager/PageChangedCallback.<init>",
                        "androidx/compose/foundation/pager/PagerState.dyn$setPageChangedCallback"),
                calls(read(instrument(factory, "androidx.compose.foundation.pager.PagerKt")), "Pager-wKDqQAw").subList(0, 2));
        // The Pager call site only resolves if instrumenting PagerState itself adds the setter
        // method.
        assertTrue(methodNames(read(instrument(factory, "androidx.compose.foundation.pager.PagerState"))).contains("dyn$setPageChangedCallback"));
    }
}
