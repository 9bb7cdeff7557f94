package com.elvalio.itelmobiledialer.customview;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ContactMap;

/**
 * Starts loading the phone's contacts (number and name) for the dial pad while its layout is
 * built. The number-to-name map the service keeps (DialerService.contactMap, keyed by digits
 * only) is filled from the first result when the service has not filled it yet, and waiters on
 * DialerService.contactsLock are woken as the service's own loader does. A map that already
 * exists is left alone: the service diffs it against the address book to subscribe new numbers.
 */
public class LoaderInitializer implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id in the activity's LoaderManager. initLoader with the same id reuses the running
     * loader and its last result instead of querying again.
     */
    static final int CONTACTS_LOADER = 0;

    private static final String[] PROJECTION = {
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

    private final Activity activity;

    private LoaderInitializer(Activity activity) {
        this.activity = activity;
    }

    public static void initialize(Activity activity, LoaderManager loaderManager) {
        // Without the contacts permission the query would throw on the loader thread.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        loaderManager.initLoader(CONTACTS_LOADER, null, new LoaderInitializer(activity));
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(activity, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // A null cursor means the query gave nothing. A map the service already holds is never
        // replaced.
        if (cursor == null || DialerService.contactMap != null) {
            return;
        }
        ContactMap<String, String> contacts = new ContactMap<String, String>();
        // Filled outside the lock so waiters are not held while the cursor is read.
        DialerService.fill(contacts, cursor);
        synchronized (DialerService.contactsLock) {
            // Checked again under the lock: the service may have set its map since the first
            // check.
            if (DialerService.contactMap == null) {
                DialerService.contactMap = contacts;
                DialerService.contactsLock.notifyAll();
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }
}
