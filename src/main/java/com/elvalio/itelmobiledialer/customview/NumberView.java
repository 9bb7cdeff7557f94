package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The dial pad's number field. Digits come from the on-screen keys and from the activity's key
 * handling, so the field shows no soft keyboard and passes dial keys on to the activity (which
 * plays their tones) instead of typing them itself. Selection, copy and paste still work.
 */
public class NumberView extends EditText {

    /**
     * All three constructors run init(), so a field inflated from a layout behaves like one built
     * in code.
     */
    public NumberView(Context context) {
        super(context);
        init();
    }

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_PHONE);
        // Focus no longer opens the soft keyboard. The on-screen keys enter the digits.
        setShowSoftInputOnFocus(false);
        // Kept visible so the user sees where appendText and deleteDigit act.
        setCursorVisible(true);
    }

    /**
     * Inserts the text at the cursor, replacing a selection if there is one, and leaves the cursor
     * after the inserted text.
     */
    public void appendText(String text) {
        Editable editable = getText();
        // Selection ends are -1 when there is no cursor, and they may come in either order. Here
        // they are ordered and clamped.
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        if (!hasSelectionPosition()) {
            start = end = editable.length();
        }
        editable.replace(start, end, text);
        // Example: "123" with the cursor after "1" becomes "1923" when "9" is inserted, with the
        // cursor at 2.
        setSelection(start + text.length());
    }

    /**
     * Works like backspace: deletes the selection, or else the character before the cursor (the
     * last character when the field has no cursor yet).
     */
    public void deleteDigit() {
        Editable editable = getText();
        if (editable.length() == 0) {
            return;
        }
        // Not clamped: a field without a cursor is handled just below.
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        if (!hasSelectionPosition()) {
            start = end = editable.length();
        }
        // A selection is removed whole. A cursor at position 0 deletes nothing.
        if (start != end) {
            editable.delete(start, end);
            setSelection(start);
        } else if (start > 0) {
            editable.delete(start - 1, start);
            setSelection(start - 1);
        }
    }

    private boolean hasSelectionPosition() {
        return getSelectionStart() >= 0 && getSelectionEnd() >= 0;
    }

    /**
     * Dial keys are left unhandled here so they reach the activity's onKeyDown, which plays the
     * tone and appends the digit; cursor movement and other keys keep the EditText behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getNumber() also catches other keys that give a dial character, such as a letter key
        // producing a digit on some keyboards.
        if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
                || keyCode == KeyEvent.KEYCODE_STAR || keyCode == KeyEvent.KEYCODE_POUND
                || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_CALL
                || keyCode == KeyEvent.KEYCODE_ENDCALL || keyCode == KeyEvent.KEYCODE_BACK
                || event.getNumber() != 0) {
            // Returning false passes the key on to the activity.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
