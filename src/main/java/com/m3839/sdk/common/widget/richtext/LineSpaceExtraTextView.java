/*
 * A TextView subclass whose three constructors pass straight to TextView and whose setCustomText
 * only calls setText, so it behaves as a plain TextView under its own class name in layouts.
 */
package com.m3839.sdk.common.widget.richtext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for rich (HTML) text, used from layouts.
 */
public class LineSpaceExtraTextView extends TextView {

    public LineSpaceExtraTextView(Context context) {
        super(context);
    }

    public LineSpaceExtraTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineSpaceExtraTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCustomText(CharSequence text) {
        setText(text);
    }
}
