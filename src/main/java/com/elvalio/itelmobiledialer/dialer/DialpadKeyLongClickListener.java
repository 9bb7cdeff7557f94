package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * A long press on the 0 key enters "+" (the letter shown under it) for international numbers.
 * Other keys are not handled, so releasing them still counts as a click and enters the digit.
 */
class DialpadKeyLongClickListener implements View.OnLongClickListener {
    DialpadKeyLongClickListener(ITelMobileDialerGUI activity) {
        owner = activity;
    }

    @Override
    public boolean onLongClick(View key) {
        TextView number = key.findViewById(R.id.textNumber);
        TextView letter = key.findViewById(R.id.textLetter);
        // Only a key labelled 0 with "+" as its letter qualifies. Others return false, so their
        // click still fires.
        if (number == null || letter == null || !"0".contentEquals(number.getText())
                || !"+".contentEquals(letter.getText())) {
            return false;
        }
        // Plays the tone of the 0 key, the key the "+" is entered from.
        owner.toneGenerator.playTone(0);
        owner.appendDigit("+");
        owner.numberView.requestFocus();
        // Returning true consumes the press, so no 0 follows the "+".
        return true;
    }

    ITelMobileDialerGUI owner;
}
