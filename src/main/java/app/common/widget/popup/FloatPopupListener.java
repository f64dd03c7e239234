package app.common.widget.popup;

import android.view.View;

/**
 * Click on a view of a FloatPopup; gets the popup and the clicked view.
 */
public interface FloatPopupListener {
    /**
     * popup is the one the listener was set on; view is the clicked child.
     */
    void onClick(FloatPopup popup, View view);
}
