package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * A dial pad key: plays the key's tone and appends its character (the key's textNumber label) to
 * the number field, the same as the hardware key for that digit.
 */
class DialpadKeyClickListener implements View.OnClickListener {
    DialpadKeyClickListener(ITelMobileDialerGUI activity) {
        owner = activity;
    }

    @Override
    public void onClick(View key) {
        TextView label = key.findViewById(R.id.textNumber);
        // A key without a label, or with an empty one, does nothing.
        if (label == null || label.getText().length() == 0) {
            return;
        }
        char c = label.getText().charAt(0);
        // Tone index is the digit value 0 to 9; star uses 10 and pound uses 11.
        if (c >= '0' && c <= '9') {
            // Example: '7' - '0' gives tone 7.
            owner.toneGenerator.playTone(c - '0');
        } else if (c == '*') {
            owner.toneGenerator.playTone(10);
        } else if (c == '#') {
            owner.toneGenerator.playTone(11);
        } else {
            // Any other character neither sounds nor is appended.
            return;
        }
        owner.appendDigit(Character.toString(c));
        // Focus goes back to the number field so its cursor stays shown.
        owner.numberView.requestFocus();
    }

    ITelMobileDialerGUI owner;
}
