package app.login.dialog;

import android.view.View;

/**
 * Passes the tip's negativeAction to the fragment's action handler.
 */
public class NegativeClickListener implements View.OnClickListener{

    private final TipDialogFragment fragment;

    public NegativeClickListener(TipDialogFragment tipDialogFragment) {
        this.fragment = tipDialogFragment;
    }

    @Override
    public void onClick(View v) {
        // The action is read at click time from tipInfo, which readArguments loaded from the arguments.
        fragment.handleAction(fragment.tipInfo.negativeAction);
    }
}
