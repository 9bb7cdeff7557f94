/*
 * Shows the SMS log through a support loader: the background query returns a cursor registered
 * against CallLogDatabase.SMS_URI, and each delivered cursor is swapped into a CursorAdapter. Rows
 * are inflated once with a holder kept in the view's tag, and the item click reads the number back
 * from that holder, so the click depends on newView having set the tag. The row click and the
 * compose button both go through openComposer, which starts NewSMSActivity with or without the
 * "to1" extra. Loader 0 is started in onCreate and destroyed in onDestroy.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.dialer.data.db.CallLogDatabase;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * SMS history (More page entry 1): the SMS log that SmsSender writes, newest first, reloaded
 * whenever an entry is added. A row opens the composer for its number; the compose button opens
 * it empty.
 */
public class SMSHistoryFragmentActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private SmsLogAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_history);
        setTitle(R.string.title_sms_history);

        adapter = new SmsLogAdapter(this);
        ListView list = findViewById(R.id.sms_list);
        list.setEmptyView(findViewById(R.id.sms_empty));
        list.setAdapter(adapter);
        // The number comes from the holder, not the cursor, so it is the text bindView last put
        // into that row.
        list.setOnItemClickListener((parent, view, position, id) ->
                openComposer(((SmsRowHolder) view.getTag()).number.getText().toString()));

        // Loader id 0 is the only loader here; initLoader reuses an existing loader with that id
        // instead of building a new one.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /** Compose button (layout onClick). */
    public void onCompose(View view) {
        openComposer(null);
    }

    private void openComposer(String number) {
        Intent intent = new Intent(this, NewSMSActivity.class);
        // With no number the composer opens with an empty recipient field; NewSMSActivity
        // pre-fills and moves focus to the message only when "to1" is present.
        if (number != null) {
            intent.putExtra("to1", number);
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Destroys loader 0 before the activity ends; onLoaderReset then takes its cursor out of
        // the adapter.
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AsyncCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                // Runs off the main thread; the cursor is registered against the SMS URI before it
                // is handed back.
                Cursor cursor = CallLogDatabase.getInstance(getContext()).querySmsLog();
                registerContentObserver(cursor, CallLogDatabase.SMS_URI);
                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the previous cursor without closing it, unlike changeCursor.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A null cursor empties the list, so no row keeps reading a cursor the loader is
        // releasing.
        adapter.swapCursor(null);
    }

    /**
     * A row's four views, found once in newView and stored as the row's tag so that bindView and
     * the item click can reuse them.
     */
    static class SmsRowHolder {
        TextView number;
        TextView text;
        TextView status;
        TextView time;
    }

    /** Rows of the SMS log: number, text, sent / not sent, and the time it was sent. */
    static class SmsLogAdapter extends CursorAdapter {
        SmsLogAdapter(Context context) {
            // Starts with no cursor; false turns off the adapter's own auto-requery, leaving
            // reloads to the loader.
            super(context, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View row = LayoutInflater.from(context).inflate(R.layout.sms_history_row, parent, false);
            SmsRowHolder holder = new SmsRowHolder();
            holder.number = row.findViewById(R.id.sms_number);
            holder.text = row.findViewById(R.id.sms_text);
            holder.status = row.findViewById(R.id.sms_status);
            holder.time = row.findViewById(R.id.sms_time);
            row.setTag(holder);
            return row;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            SmsRowHolder holder = (SmsRowHolder) view.getTag();
            holder.number.setText(cursor.getString(cursor.getColumnIndexOrThrow("number")));
            holder.text.setText(cursor.getString(cursor.getColumnIndexOrThrow("text")));
            // Status 0 reads as sent; any other value, such as 1 or -1, shows as failed.
            holder.status.setText(cursor.getInt(cursor.getColumnIndexOrThrow("status")) == 0
                    ? R.string.sms_status_sent : R.string.sms_status_failed);
            // "date" is read as epoch milliseconds and shown in the device locale with a medium
            // date and a short time.
            holder.time.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date")))));
        }
    }
}
