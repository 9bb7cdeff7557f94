package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

/**
 * A transaction type (service) chosen on the input page: lists its account types.
 */
class TransactionTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    TransactionTypeSelectedListener(MoneyTransferInputFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < owner.transactionTypes.size()) {
            // The account type saved on the confirm page belongs to the saved service only.
            if (position != ((MoneyTransferActivity) owner.getActivity()).savedTransactionTypePosition) owner.fromConfirm = false;
            owner.loadAccountTypes(owner.transactionTypes.get(position));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    MoneyTransferInputFragment owner;
}
