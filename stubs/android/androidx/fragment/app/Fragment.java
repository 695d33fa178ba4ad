// Stand-in for an Android-only library class that no reachable registry serves: just the method the plugin hooks.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.View;

public class Fragment {
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }
}
