// Stand-in for an Android-only library class that no reachable registry serves: just the method the plugin hooks.
package androidx.drawerlayout.widget;

import android.view.View;

public class DrawerLayout {
    /**
     * This body is empty, while AndroidX's dispatchOnDrawerOpened notifies drawer listeners.
     */
    void dispatchOnDrawerOpened(View drawerView) {
    }
}
