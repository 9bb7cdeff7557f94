/*
 * Keeps the contact lookup table in step with the address book. Each start command and each change
 * the observer sees call startLoading, which runs one load at a time on a new thread and folds any
 * requests made meanwhile into a single follow-up load. A load reads every phone row, stores
 * number, name and thumbnail in ContactDirectory and prunes stale entries. Only a successful load
 * is announced, on the main thread.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.data.local.contacts.ContactDirectory;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads the phone's contacts into ContactDirectory (number -> name and photo) off the main
 * thread, then announces it with the local broadcast "CONTACT_LOADED_INTENT_FILTER" carrying
 * "TYPE_CONTACT_INFO_LOADED_SIGNAL". Reloads when the address book changes while it runs.
 */
public class CommonDataLoaderService extends Service {
    private static final String TAG = "CommonDataLoader";
    /**
     * Main-looper handler that delivers the observer callbacks, the announcement and the follow-up
     * start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * loading and reloadPending are read and written only under this service's lock.
     */
    private boolean loading;
    private boolean reloadPending;

    private final ContentObserver contactsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            startLoading();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Watches descendant URIs too, so an edit to any single contact triggers a reload;
            // without contacts permission the service only loads on start commands.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        } catch (SecurityException e) {
            Log.w(TAG, "cannot watch contacts", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLoading();
        // The system does not restart the service if it is killed; a later start command reloads.
        return START_NOT_STICKY;
    }

    /** Starts a load on a worker thread; a request during a load runs once more after it. */
    private synchronized void startLoading() {
        if (loading) {
            // Several changes during one load still cause just one extra load.
            reloadPending = true;
            return;
        }
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean loaded = loadContacts();
                synchronized (CommonDataLoaderService.this) {
                    // Cleared before the announcement, so a change arriving now starts a fresh
                    // load instead of waiting.
                    loading = false;
                }
                if (loaded) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("CONTACT_LOADED_INTENT_FILTER");
                            intent.putExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL", true);
                            LocalBroadcastManager.getInstance(CommonDataLoaderService.this).sendBroadcast(intent);
                        }
                    });
                }
                synchronized (CommonDataLoaderService.this) {
                    if (reloadPending) {
                        reloadPending = false;
                        // The follow-up is posted instead of called here, so it starts on the main
                        // thread after this thread has released the lock.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                startLoading();
                            }
                        });
                    }
                }
            }
        }, "CommonDataLoader").start();
    }

    private boolean loadContacts() {
        Cursor cursor;
        try {
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI},
                    null, null, null);
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to read contacts", e);
            return false;
        }
        // A failed query returns false, so no broadcast is sent and the directory is left as it
        // was.
        if (cursor == null) {
            return false;
        }
        try {
            Set<String> seen = new HashSet<String>();
            while (cursor.moveToNext()) {
                seen.addAll(ContactDirectory.put(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
            // retainOnly receives every key that put reported in this pass, so contacts deleted
            // since the last load can be dropped.
            ContactDirectory.retainOnly(seen);
        } finally {
            cursor.close();
        }
        Log.i(TAG, "contacts loaded: " + ContactDirectory.nameByNumber.size() + " numbers");
        return true;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(contactsObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
