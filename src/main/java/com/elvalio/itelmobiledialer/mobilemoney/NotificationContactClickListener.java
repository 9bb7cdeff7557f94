package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactResolver;

/**
 * Picks a phone number from the contacts for the notification number (result 12323 in
 * MoneyTransferInputFragment.onActivityResult).
 */
class NotificationContactClickListener implements View.OnClickListener {
    NotificationContactClickListener(MoneyTransferInputFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View view) {
        // 12323 must match the notification branch of MoneyTransferInputFragment.onActivityResult
        // and differ from the account pick's 12321.
        ContactResolver.getInstance().pickContact(owner.getActivity(), owner, 12323);
    }

    MoneyTransferInputFragment owner;
}
