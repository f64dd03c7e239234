/*
 * Builds an on-screen numeric keypad in code and forwards each press to one DigitKeyboardListener.
 * The constructor turns every row of KEYS into a horizontal LinearLayout of equally weighted
 * TextViews. createKey gives each key a click handler that routes the press as hide, delete or
 * digit. handleKeyEvent maps hardware digit and DEL keys onto the same listener calls. The
 * listener must be set before any key is pressed or handled, because neither path checks it for
 * null.
 */
package com.m3839.fcm.sdk.internal.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.util.CommonUtil;

/**
 * Numeric keypad for the password screens: four rows of keys
 * "1" to "9", then "收起" (hide), "0", "删除" (delete).
 */
public class DigitKeyboard extends LinearLayout {

    /** Hide key text: "收起". */
    private static final String KEY_HIDE = "\u6536\u8d77";
    /** Delete key text: "删除". */
    private static final String KEY_DELETE = "\u5220\u9664";

    /**
     * Each inner array becomes one row, top to bottom, and a key's text is also what its click
     * handler compares and sends.
     */
    private static final String[][] KEYS = {
            {"1", "2", "3"},
            {"4", "5", "6"},
            {"7", "8", "9"},
            {KEY_HIDE, "0", KEY_DELETE}
    };

    private DigitKeyboardListener listener;

    public DigitKeyboard(Context context) {
        this(context, null);
    }

    public DigitKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.parseColor("#E6E6E6"));
        // This 1dp gap is the top margin of each row and the side margin of each key, so the grey
        // background shows through as divider lines between the white keys.
        int gap = CommonUtil.dp(context, 1);
        for (String[] keys : KEYS) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, CommonUtil.dp(context, 48));
            rowParams.topMargin = gap;
            addView(row, rowParams);
            for (String key : keys) {
                // Width 0 with weight 1 splits the row evenly, so each of the three keys gets a
                // third of the row minus its margins.
                LayoutParams keyParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
                keyParams.leftMargin = gap;
                keyParams.rightMargin = gap;
                row.addView(createKey(context, key), keyParams);
            }
        }
    }

    private TextView createKey(Context context, final String key) {
        TextView keyView = new TextView(context);
        keyView.setText(key);
        keyView.setGravity(Gravity.CENTER);
        keyView.setTextColor(Color.parseColor("#333333"));
        // Single-character keys, which are the digits, get 22sp; the two-character hide and delete
        // labels get 16sp.
        keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, key.length() == 1 ? 22 : 16);
        keyView.setBackgroundColor(Color.WHITE);
        keyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key text decides the action: the hide and delete labels are matched first,
                // and every other key sends its own text as a digit.
                if (KEY_HIDE.equals(key)) {
                    listener.hideKeyboardLayout();
                } else if (KEY_DELETE.equals(key)) {
                    listener.onDeleteKey();
                } else {
                    listener.onPasswordFull(key);
                }
            }
        });
        return keyView;
    }

    public void setOnDigitKeyboardClickListener(DigitKeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * Hands a hardware digit or DEL key to the listener; returns whether the key was handled.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // KEYCODE_0 to KEYCODE_9 are consecutive codes, so subtracting KEYCODE_0 gives the digit:
        // KEYCODE_7 minus KEYCODE_0 is 7, which is sent as "7".
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            listener.onPasswordFull(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            listener.onDeleteKey();
            return true;
        }
        // Any other key returns false, so the caller can let the system handle it.
        return false;
    }

    /**
     * Receives the keypad's keys.
     */
    public interface DigitKeyboardListener {
        /** The hide key was pressed. */
        void hideKeyboardLayout();

        /** The delete key was pressed. */
        void onDeleteKey();

        /** A digit key was pressed; {@code digit} is that one digit. */
        void onPasswordFull(String digit);
    }
}
