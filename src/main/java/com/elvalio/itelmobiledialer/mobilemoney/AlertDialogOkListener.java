package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

/**
 * OK on the activity's plain alert (e.g. connection closed): closes the alert, the page stays.
 */
class AlertDialogOkListener implements DialogInterface.OnClickListener {
    AlertDialogOkListener(MoneyTransferActivity activity) {
        owner = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only dismisses; the activity and its current page stay as they are.
        dialog.dismiss();
    }

    MoneyTransferActivity owner;
}
