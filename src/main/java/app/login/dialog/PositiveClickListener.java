package app.login.dialog;

import android.text.TextUtils;
import android.view.View;

/**
 * Forwards positiveAction only when the tip defines a positive button.
 */
public class PositiveClickListener implements View.OnClickListener {
    private final TipDialogFragment fragment;

    public PositiveClickListener(TipDialogFragment tipDialogFragment) {
        this.fragment = tipDialogFragment;
    }

    @Override
    public void onClick(View v) {
        // Repeats the fillContent rule that an empty positiveText means the button is hidden, so a
        // hidden button never fires an action.
        if (!TextUtils.isEmpty(fragment.tipInfo.positiveText)) {
            fragment.handleAction(fragment.tipInfo.positiveAction);
        }
    }
}
