package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

/**
 * OK on a confirm page message: with finishAfterDismiss the money screens close (no connection),
 * otherwise the log page is shown again (the transfer is still being processed).
 */
class MessageDialogClickListener implements DialogInterface.OnClickListener {
    MessageDialogClickListener(TransferConfirmationFragment fragment, boolean finishAfterDismiss) {
        owner = fragment;
        this.finishAfterDismiss = finishAfterDismiss;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        MoneyTransferActivity activity = (MoneyTransferActivity) owner.getActivity();
        // The fragment may already be detached when OK is pressed; then there is nothing to finish
        // or switch.
        if (activity == null) {
            return;
        }
        if (finishAfterDismiss) {
            // This closes the whole activity, not just the confirm page.
            activity.finish();
        } else {
            activity.switchToMoneyTransferReportFragment();
        }
    }

    TransferConfirmationFragment owner;
    boolean finishAfterDismiss;
}
