package sdk.game.core.common.widget.text;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Tag handler for Html.fromHtml that leaves tags Html does not know without effect: their text
 * is kept as plain text.
 */
public class HtmlTagHandler implements Html.TagHandler {
    /**
     * This is called for opening and closing tags alike, and nothing is tracked between the two.
     */
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Unknown tags add no style; their content is already in output.
    }
}
