// Stand-in for an Android-only library class that no reachable registry serves: just the method the plugin hooks.
package androidx.compose.ui.platform;

import androidx.compose.ui.node.LayoutNode;

public class AndroidComposeView {
    public void onLayoutChange(LayoutNode layoutNode) {
    }
}
