// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.compose.slider;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface SliderValueChangedCallback extends Function1<Float, Unit> {
}
