/*
 * Shows the call log as a list. onCreate connects a CursorAdapter to the list and starts a loader.
 * The loader queries CallLogDatabase on a worker thread and registers the cursor for the call log
 * URI, and onLoadFinished swaps each new cursor into the adapter. Because the cursor watches
 * CONTENT_URI, addCall and any contact change that notifies the same URI reload the list. A tap
 * reads the row's number and broadcasts it locally as a start-call request; an empty number sends
 * nothing.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import app.dialer.data.db.CallLogDatabase;

/**
 * The recents tab (tab 0): the calls made and received, newest first, with name, number, kind
 * and time. The list follows the call log table as calls are logged. Tapping a call calls the
 * number back with the dial pad's "startcall" command.
 */
public class CallLogActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id, which must be unique within this activity's LoaderManager.
     */
    private static final int CALL_LOG_LOADER = 0;

    private CallLogAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialerUtils.applyStatusBarColor(this);
        setContentView(R.layout.activity_call_log);

        ListView list = findViewById(R.id.call_log_list);
        // The empty view is shown whenever the adapter has no rows, which includes the time before
        // the first load finishes.
        list.setEmptyView(findViewById(R.id.call_log_empty));
        adapter = new CallLogAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter.getItem moves its cursor to the tapped position and returns it, so
                // the number column is read from that row.
                Cursor cursor = (Cursor) adapter.getItem(position);
                if (cursor != null) {
                    callBack(cursor.getString(cursor.getColumnIndexOrThrow("number")));
                }
            }
        });

        // initLoader reuses an existing loader with this id across configuration changes and
        // redelivers its last cursor instead of querying again.
        LoaderManager.getInstance(this).initLoader(CALL_LOG_LOADER, null, this);
    }

    /** Calls the number through the service, as the dial pad's call button does. */
    void callBack(String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // LocalBroadcastManager delivers only to receivers registered in this process for this
        // action. The number travels in the "startcall" extra.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startcall", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CallLogLoader(this);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the cursor it replaces; AsyncCursorLoader closes replaced
        // cursors itself.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The adapter drops its reference here, before the loader closes the cursor, so the list
        // never reads a closed cursor.
        adapter.swapCursor(null);
    }

    /**
     * Loads CallLogDatabase.queryCallLog() off the main thread and loads again whenever the call
     * log's content URI is notified.
     */
    static class CallLogLoader extends AsyncCursorLoader {
        CallLogLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor c = CallLogDatabase.getInstance(getContext()).queryCallLog();
            if (c != null) {
                // getCount forces the query to run here on the worker thread instead of later,
                // when the list first reads the cursor on the main thread.
                c.getCount();
                // Ties this cursor to CONTENT_URI so that notifyChange on it reloads the loader.
                registerContentObserver(c, CallLogDatabase.CONTENT_URI);
            }
            return c;
        }
    }

    /** Rows of call_log_row: name (or the number), number, kind with duration, and time. */
    static class CallLogAdapter extends CursorAdapter {
        CallLogAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.call_log_row, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            long duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
            int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

            // A row logged without a name is looked up in the address book on every bind. If that
            // also finds nothing, the number is used as the title.
            if (TextUtils.isEmpty(name)) {
                name = ContactUtils.getContactDisplayName(context, number);
            }
            ((TextView) view.findViewById(R.id.call_log_name)).setText(TextUtils.isEmpty(name) ? number : name);
            ((TextView) view.findViewById(R.id.call_log_number)).setText(number);

            String kind;
            // Types other than incoming and missed, including unknown values, are shown as
            // outgoing.
            if (type == CallLogDatabase.TYPE_INCOMING) {
                kind = context.getString(R.string.calls_incoming);
            } else if (type == CallLogDatabase.TYPE_MISSED) {
                kind = context.getString(R.string.calls_missed);
            } else {
                kind = context.getString(R.string.calls_outgoing);
            }
            // Missed calls and zero-length calls show no duration. An incoming call of 125 s shows
            // the incoming label followed by "02:05".
            if (type != CallLogDatabase.TYPE_MISSED && duration > 0) {
                kind += "  " + DateUtils.formatElapsedTime(duration);
            }
            ((TextView) view.findViewById(R.id.call_log_type)).setText(kind);
            ((TextView) view.findViewById(R.id.call_log_time)).setText(DateUtils.formatDateTime(context, date,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH));
        }
    }
}
