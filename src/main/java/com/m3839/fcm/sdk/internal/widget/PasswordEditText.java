package com.m3839.fcm.sdk.internal.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Password box of at most 4 characters; reports after every change whether it is full.
 */
public class PasswordEditText extends EditText {

    private static final int MAX_LENGTH = 4;

    private PasswordFullListener listener;

    public PasswordEditText(Context context) {
        this(context, null);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The filter caps the text at 4 characters, whether it is typed, pasted or appended;
        // anything longer is cut.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Changes made while no listener is set are not reported, and they are not
                // replayed once one is set.
                if (listener == null) {
                    return;
                }
                String password = s.toString();
                // Exactly 4 means full, and the filter keeps the length from going above that.
                // Deleting back to fewer characters reports incomplete again.
                if (password.length() == MAX_LENGTH) {
                    listener.onPasswordTyped(password);
                } else {
                    listener.onPasswordIncomplete(password);
                }
            }
        });
    }

    /**
     * Appends the text; the length filter drops what goes beyond 4 characters.
     */
    public void appendText(String text) {
        append(text);
    }

    /**
     * Removes the last character, if any.
     */
    public void deleteLastChar() {
        Editable text = getText();
        if (text.length() > 0) {
            // On an empty box nothing happens, so no listener call follows.
            text.delete(text.length() - 1, text.length());
        }
    }

    public void setOnPasswordFullListener(PasswordFullListener listener) {
        this.listener = listener;
    }

    /**
     * Told after each change of the text.
     */
    public interface PasswordFullListener {
        /** The box holds all 4 characters. */
        void onPasswordTyped(String password);

        /** The box holds fewer than 4 characters. */
        void onPasswordIncomplete(String password);
    }
}
