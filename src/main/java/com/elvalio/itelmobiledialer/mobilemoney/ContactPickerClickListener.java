package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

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
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        try {
            owner.startActivityForResult(pick, 12321);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(owner.getActivity(), R.string.no_number_found, Toast.LENGTH_SHORT).show();
        }
    }

    MoneyTransferInputFragment owner;
}
