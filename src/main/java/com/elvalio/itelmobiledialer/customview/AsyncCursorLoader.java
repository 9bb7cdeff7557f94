package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader whose cursor comes from whatever query the subclass runs in loadInBackground (the
 * app's own database or a helper query), handled like CursorLoader handles its cursor: the last
 * cursor is kept and redelivered, replaced ones are closed, and a cursor passed to
 * registerContentObserver reloads the loader when its URI is notified.
 */
public abstract class AsyncCursorLoader extends AsyncTaskLoader<Cursor> {
    /**
     * One observer per loader. It reloads when started, and otherwise marks the content changed
     * for onStartLoading.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public AsyncCursorLoader(Context context) {
        super(context);
    }

    @Override
    public abstract Cursor loadInBackground();

    /** Reloads this loader whenever uri is notified (ContentResolver.notifyChange). */
    public void registerContentObserver(Cursor cursor, Uri uri) {
        // Both steps are needed: the notification URI routes notifyChange to the cursor, and the
        // cursor passes it on to observer.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        cursor.registerContentObserver(observer);
    }

    @Override
    public void deliverResult(Cursor data) {
        // After a reset nobody will take the cursor, so it is closed here.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one is delivered, so the adapter never holds
        // a closed cursor. The same cursor redelivered stays open.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Loads again when a change arrived while stopped, or when nothing is loaded yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        // A load that finishes after cancellation is discarded and its cursor closed.
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Loading stops before the kept cursor is closed. A late delivery is closed by
        // deliverResult's isReset check.
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
