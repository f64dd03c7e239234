/*
 * Click handler for the password box. When the activity's orientation field is 0, it makes the
 * activity's keyboard layout visible; with any other orientation the click does nothing.
 */
package b.b.a.a.c.f;

import android.view.View;

import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;

/**
 * Password box: in landscape, shows the keyboard again.
 */
public class PasswordClickListener implements View.OnClickListener {

    private final HykbPasswordActivity activity;

    public PasswordClickListener(HykbPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.orientation == 0) {
            activity.keyboardLayout.setVisibility(View.VISIBLE);
        }
    }
}
