/*
 * Click handler for the confirm button that asks the held HykbPasswordActivity to verify the typed
 * password.
 */
package b.b.a.a.c.f;

import android.view.View;

import com.m3839.fcm.sdk.internal.ui.HykbPasswordActivity;

import app.common.util.CommonUtil;

/**
 * Confirm button: checks the typed password, ignoring repeated fast clicks.
 */
public class ConfirmClickListener implements View.OnClickListener {

    private final HykbPasswordActivity activity;

    public ConfirmClickListener(HykbPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // When CommonUtil.isFastClick reports true, the click returns before verifyPassword, so
        // one burst of taps starts only one check.
        if (CommonUtil.isFastClick()) {
            return;
        }
        activity.verifyPassword();
    }
}
