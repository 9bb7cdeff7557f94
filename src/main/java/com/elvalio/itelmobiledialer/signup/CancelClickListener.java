package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;
import android.widget.EditText;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * Cancel on the "number not valid" dialog: closes it and empties the number field for a new entry.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    CancelClickListener(SignupActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismiss first, then empty the number field on the owning screen so the user can type a
        // new number.
        dialog.dismiss();
        ((EditText) owner.findViewById(R.id.numberfield)).setText("");
    }

    SignupActivity owner;
}
