// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.compose.slider;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface SliderValueFinishedCallback extends Function0<Unit> {
}
