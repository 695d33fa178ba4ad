// Stand-in for the agent library (not fetched): only what the plugin calls, rewrites or checks.
package com.dynatrace.android.compose;

import androidx.compose.ui.semantics.Role;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class ClickableComposeCallback implements Function0<Unit> {
    private final Function0<Unit> onClick;

    public ClickableComposeCallback(Function0<Unit> onClick, Role role, String clickType) {
        this.onClick = onClick;
    }

    @Override
    public Unit invoke() {
        return onClick.invoke();
    }
}
