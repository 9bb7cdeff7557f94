package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactResolver;

/**
 * Picks a phone number from the contacts for the account number (result 12321 in
 * MoneyTransferInputFragment.onActivityResult).
 */
class ContactPickerClickListener implements View.OnClickListener {
    ContactPickerClickListener(MoneyTransferInputFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View view) {
        // 12321 must match the account-number branch in
        // MoneyTransferInputFragment.onActivityResult and differ from the notification pick's
        // 12323.
        ContactResolver.getInstance().pickContact(owner.getActivity(), owner, 12321);
    }

    MoneyTransferInputFragment owner;
}
