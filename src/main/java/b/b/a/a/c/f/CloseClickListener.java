/*
 * Click handler for the close button that calls finish() on the HykbPasswordActivity it was built
 * with, closing that screen.
 */
package b.b.a.a.c.f;

import android.view.View;

import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;

/**
 * Close button: leaves the password screen.
 */
public class CloseClickListener implements View.OnClickListener {

    private final HykbPasswordActivity activity;

    public CloseClickListener(HykbPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
