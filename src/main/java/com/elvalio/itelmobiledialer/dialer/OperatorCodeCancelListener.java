package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

/**
 * Cancelling the operator code dialog leaves the app: without an operator code nothing can
 * register.
 */
class OperatorCodeCancelListener implements DialogInterface.OnCancelListener {
    OperatorCodeCancelListener(ITelMobileDialerGUI activity) {
        owner = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Closed before leaving so the dialog's window does not outlive the activity.
        dialog.dismiss();
        ITelMobileDialerGUI.exitActivity(owner);
    }

    ITelMobileDialerGUI owner;
}
