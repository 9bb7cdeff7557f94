package com.elvalio.itelmobiledialer.phonebook;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

/**
 * Add-contact button of the contact list: opens the phone's new-contact editor, with the name
 * filled from the search field when something is typed there.
 */
class AddContactClickListener implements View.OnClickListener {
    AddContactClickListener(ContactsFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        // TextUtils.isEmpty covers both null and "". Without a search term the editor opens with
        // no name filled in.
        if (!TextUtils.isEmpty(owner.searchText)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, owner.searchText);
        }
        // A device with no contacts app has no activity for ACTION_INSERT. The tap is then only
        // logged and nothing opens.
        try {
            owner.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("ContactsFragment", "no contacts editor", e);
        }
    }

    ContactsFragment owner;
}
