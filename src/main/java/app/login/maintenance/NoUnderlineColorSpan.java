/*
 * Foreground color span that clears underline while drawing, used to recolor maintenance dialog
 * links.
 */
package app.login.maintenance;

import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

public class NoUnderlineColorSpan extends ForegroundColorSpan {

    public NoUnderlineColorSpan(MaintenanceDialogFragment maintenanceDialogFragment, int color) {
        super(color);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // This runs after the parent sets the color, so the text keeps the color but draws no
        // underline.
        ds.setUnderlineText(false);
    }
}
