package app.common.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Base of the SDK's dialogs: inflates the layout named by getLayoutName, then binds views, sets
 * listeners, reads the arguments and fills the content, in that order. The dialogs block the game,
 * so they are not cancelable; BACK goes to onBackPressed.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    public abstract String getLayoutName();

    public abstract void bindViews(View root);

    public abstract void setListeners();

    public abstract void readArguments();

    public abstract void fillContent();

    /**
     * @return true when the BACK key was handled
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called once the dialog's window exists.
     */
    public void hideSystemUi() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreateDialog runs before onCreateView, so the dialog already exists when
        // setCancelable(false) is applied there.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // Only the ACTION_UP of BACK reaches onBackPressed, so one press calls it once. A false
        // result leaves the key to the dialog, and the dialog is not cancelable.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && onBackPressed();
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touch-outside cancelling is also turned off in onCreateDialog.
        setCancelable(false);
        // getIdentifier returns 0 for a name that does not exist, and inflating id 0 throws, so
        // getLayoutName must name a layout in the app's package.
        int layoutId = getResources().getIdentifier(getLayoutName(), "layout", getActivity().getPackageName());
        View root = inflater.inflate(layoutId, container, false);
        // Listeners need the bound views, and fillContent needs the arguments read, so these four
        // calls must stay in this order.
        bindViews(root);
        setListeners();
        readArguments();
        fillContent();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart has shown the dialog; hideSystemUi is only called once its window is
        // there.
        if (getDialog() != null && getDialog().getWindow() != null) {
            hideSystemUi();
        }
    }
}
