package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Picks a phone number from the phone's contacts and reads the picked number back.
 */
public class ContactResolver {
    private static final String TAG = "ContactResolver";
    private static ContactResolver instance;

    /**
     * Created lazily on first call; synchronized so two threads cannot each create an instance.
     */
    public static synchronized ContactResolver getInstance() {
        if (instance == null) {
            instance = new ContactResolver();
        }
        return instance;
    }

    /** Opens the contacts app to pick one phone number; the result arrives with requestCode. */
    public void pickContact(Activity activity, int requestCode) {
        pickContact(activity, null, requestCode);
    }

    /** As above; the result goes to the fragment when one is given. */
    public void pickContact(Activity activity, Fragment fragment, int requestCode) {
        // Picking from Phone.CONTENT_URI hands back a phone data row, so resolveNumber can read
        // NUMBER straight from it.
        Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        try {
            if (fragment != null) {
                // Started from the fragment so that the fragment's own onActivityResult receives
                // the picked row.
                fragment.startActivityForResult(pick, requestCode);
            } else {
                activity.startActivityForResult(pick, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no contact picker", e);
        }
    }

    /**
     * The phone number of a picked row: a phone data row gives its own number, a contact gives its
     * first number. Null when there is none or it cannot be read.
     */
    public String resolveNumber(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            // A missing contacts permission surfaces here, or in firstNumberOf, as a
            // SecurityException, caught below.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // A phone data row has both NUMBER and MIMETYPE; any other row, such as a contact,
                // falls through to the _ID lookup.
                if (numberIndex >= 0 && cursor.getColumnIndex(ContactsContract.Data.MIMETYPE) >= 0) {
                    // a data row (what the phone picker returns)
                    return cursor.getString(numberIndex);
                }
                int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                // A row with neither a usable number column nor _ID gives null.
                return idIndex >= 0 ? firstNumberOf(context, cursor.getString(idIndex)) : null;
            } finally {
                // Runs on every path, the early returns included.
                cursor.close();
            }
        } catch (SecurityException e) {
            Log.w(TAG, "cannot read picked contact", e);
            return null;
        }
    }

    /**
     * The first phone row of the contact in the provider's unsorted order; null when the contact
     * has no number.
     */
    private String firstNumberOf(Context context, String contactId) {
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {contactId}, null);
        if (phones == null) {
            return null;
        }
        try {
            return phones.moveToFirst() ? phones.getString(0) : null;
        } finally {
            phones.close();
        }
    }
}
