/*
 * Click listener class whose onClick body gets wrapped in enter and exit calls.
 */
package sample;

import android.view.View;

public class ClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        view.setTag("clicked");
    }
}
