package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

/**
 * OK on a gateway result dialog: closes it, and when finish is set (the transfer's final result)
 * leaves the money screens.
 */
class ResultDialogOkListener implements DialogInterface.OnClickListener {
    ResultDialogOkListener(MoneyTransferActivity activity, boolean finish) {
        owner = activity;
        this.finish = finish;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Without finish only the dialog closes, and the current money page stays open.
        if (finish) {
            owner.finish();
        }
    }

    MoneyTransferActivity owner;
    boolean finish;
}
