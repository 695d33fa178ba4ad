/*
 * Class method returning a lambda, to check that lambda targets are redirected.
 */
package sample;

import android.view.View;

public class LambdaListeners {
    View.OnClickListener listener() {
        return view -> view.setTag("clicked");
    }
}
