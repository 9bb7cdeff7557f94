package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/**
 * Back on the confirm page: returns to the input page, which restores the chosen entries.
 */
class BackButtonClickListener implements View.OnClickListener {
    BackButtonClickListener(TransferConfirmationFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View view) {
        ((MoneyTransferActivity) owner.getActivity()).switchToMoneyTransferInputFragment();
    }

    TransferConfirmationFragment owner;
}
