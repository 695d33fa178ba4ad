/*
 * Interface default method returning a lambda, to check the interface flag on the handle.
 */
package sample;

import android.view.View;

public interface DefaultListeners {
    default View.OnClickListener listener() {
        return view -> view.setTag("clicked");
    }
}
