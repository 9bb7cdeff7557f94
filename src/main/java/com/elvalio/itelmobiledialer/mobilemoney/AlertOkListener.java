package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

/**
 * OK on an input page alert: closes it; with closeOption the input page is left for the log.
 */
class AlertOkListener implements DialogInterface.OnClickListener {
    AlertOkListener(MoneyTransferInputFragment fragment, boolean closeOption) {
        owner = fragment;
        this.closeOption = closeOption;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // getActivity() is null once the fragment is detached. Then only the alert closes and no
        // page switch is tried.
        if (closeOption && owner.getActivity() != null) {
            ((MoneyTransferActivity) owner.getActivity()).switchToMoneyTransferReportFragment();
        }
    }

    MoneyTransferInputFragment owner;
    boolean closeOption;
}
