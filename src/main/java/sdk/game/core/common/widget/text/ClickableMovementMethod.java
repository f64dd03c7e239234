package sdk.game.core.common.widget.text;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that lets a listener take a tapped URL before the default handling (which opens
 * it with ACTION_VIEW).
 */
public class ClickableMovementMethod extends LinkMovementMethod {
    /**
     * Shared instance; it must not get a listener (use a new instance for that).
     */
    public static final ClickableMovementMethod instance = new ClickableMovementMethod();

    public OnUrlClickListener urlClickListener;

    public interface OnUrlClickListener {
        /**
         * Returns true when the click was handled and the default must not run.
         */
        boolean onUrlClick(TextView textView, String url);
    }

    public ClickableMovementMethod() {
    }

    public void bindTo(TextView textView) {
        textView.setMovementMethod(this);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only finger lifts are checked, and only when a listener is set; everything else goes
        // straight to the default.
        if (event.getAction() == MotionEvent.ACTION_UP && urlClickListener != null) {
            // The touch point is moved into layout coordinates: padding is removed and scroll is
            // added, which the Layout lookups below expect.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
            // Only the first span at the tapped offset is offered. If the listener returns false,
            // the default handling opens the URL.
            if (spans.length > 0 && urlClickListener.onUrlClick(widget, spans[0].getURL())) {
                // The selection is cleared so a handled link does not stay highlighted.
                Selection.removeSelection(buffer);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
