package app.common.widget.popup;

/**
 * Posted by FloatPopup.show when the popup has a duration; dismisses it.
 */
public class FloatPopupTimer implements Runnable {
    /**
     * The popup is referenced until the timer runs or dismiss removes it.
     */
    public final FloatPopup popup;

    public FloatPopupTimer(FloatPopup popup) {
        this.popup = popup;
    }

    @Override
    public void run() {
        // Also clears showing, so a later show() adds the window again.
        popup.dismiss();
    }
}
