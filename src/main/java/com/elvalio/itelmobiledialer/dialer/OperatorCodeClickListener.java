package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * OK in the operator code dialog: a non-empty code is stored as "op_code" and the service is
 * asked to restart the SIP provider with it; an empty code is refused with a toast.
 */
class OperatorCodeClickListener implements DialogInterface.OnClickListener {
    OperatorCodeClickListener(ITelMobileDialerGUI activity, EditText input) {
        owner = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Surrounding spaces are dropped, so a code of spaces alone counts as empty.
        String operatorCode = input.getText().toString().trim();
        if (operatorCode.length() == 0) {
            Toast.makeText(owner, "Please enter operator code first.", Toast.LENGTH_LONG).show();
            return;
        }
        // commit() is synchronous, so the code is stored before the service reads it on restart.
        owner.preferences.edit().putString("op_code", operatorCode).commit();
        // The same action the call screen uses for service commands.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // Only the key is read. The value is left empty.
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(owner).sendBroadcast(intent);
    }

    ITelMobileDialerGUI owner;
    EditText input;
}
