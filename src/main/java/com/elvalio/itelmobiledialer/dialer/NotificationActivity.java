/*
 * Lists stored notifications from CallLogDatabase and, when launched with push extras, also opens
 * the pushed message in a dialog. onCreate attaches an adapter with no cursor and starts loader 0.
 * The loader queries in the background and registers the cursor for changes on NOTIFICATION_URI.
 * onLoadFinished swaps the cursor in, onLoaderReset clears it and onDestroy destroys the loader. A
 * title and body in the launching intent start DialogActivity with those texts and an optional
 * link. The back button brings RootActivity to the front and finishes.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;
import app.dialer.data.db.CallLogDatabase;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;

public class NotificationActivity
        extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Has no cursor until the loader delivers one, so the list starts empty.
     */
    private NotificationCursorAdapter adapter;

     @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_notification);
         getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
         ImageView imageView = findViewById(R.id.background_image_view);
         ImageLoader.getInstance(this).loadBackground(this, imageView, true);
         new Handler();
         // Rows appear only after onLoadFinished swaps a cursor in.
         this.adapter =  new NotificationCursorAdapter(null);

         ListView listView = findViewById(R.id.list_notifications);

         listView.setAdapter(this.adapter);

         ImageButton backButton = findViewById(R.id.back_button);
         backButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent rootIntent = new Intent(NotificationActivity.this, RootActivity.class);
                 // This brings back the running RootActivity instead of creating a new one.
                 rootIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                 // No transition animation when returning to RootActivity.
                 rootIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                 startActivity(rootIntent);
                 // Finishes so this screen is not left under RootActivity.
                 finish();
             }
         });



         // This activity is the callback. Id 0 must match the id destroyed in onDestroy.
         getSupportLoaderManager().initLoader(0, null, NotificationActivity.this);

         Intent intent = getIntent();
         Bundle extra = intent.getExtras();
         if (extra != null) {
             // Logs every extra key and value at debug level.
             Iterator iterator = intent.getExtras().keySet().iterator();

             while (iterator.hasNext()) {
                 String key = (String) iterator.next();
                 Log.d("NotificationActivity", "IntentExtra: " + key + " -> " + intent.getExtras().get(key));
             }
         }
         String title = intent.getStringExtra("title");
         String body = intent.getStringExtra("body");
         String link = intent.getStringExtra("link");

         // A dialog is shown only when both title and body are non-empty. The link is optional and
         // added only when present.
         if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(title)) {
             // The dialog is started from the application context, which Android allows only with
             // FLAG_ACTIVITY_NEW_TASK.
             Intent pushIntent = new Intent(getApplicationContext(), DialogActivity.class);
             // Reordering to the front reuses an open dialog.
             pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             pushIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
             pushIntent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
             pushIntent.putExtra("KEY_DIALOG_MESSAGE", body);
             pushIntent.putExtra("KEY_DIALOG_TITLE", title);
             if (!TextUtils.isEmpty(link)) {
                 pushIntent.putExtra("KEY_DIALOG_LINK", link);
             }
             startActivity(pushIntent);
         }
    }
    @Override
    protected void onDestroy() {
        // Releases loader 0 before the activity goes away.
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        updateCursor(c);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Runs the query off the main thread.
        AsyncCursorLoader notificationCursorLoader = new AsyncCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;
                // A failed query is only logged, so the loader returns null and the list stays
                // empty.
                try {
                    cursor = CallLogDatabase.getInstance(getContext()).getNotifications();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    // Watches NOTIFICATION_URI only for a real cursor.
                    registerContentObserver(cursor, CallLogDatabase.NOTIFICATION_URI);
                    Log.i("notification","count: "+cursor.getCount());
                }

                return cursor;
            }
        };
        return notificationCursorLoader;
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so rows no longer read from a cursor the loader is
        // discarding.
        this.adapter.swapCursor(null);
    }
    /**
     * swapCursor, unlike changeCursor, does not close the cursor it replaces.
     */
    public void updateCursor(Cursor cursor) {
        this.adapter.swapCursor(cursor);
    }
    class NotificationCursorAdapter
            extends CursorAdapter {
        public NotificationCursorAdapter(Cursor cursor)
        {
            // A false flag turns off the adapter's own requery observer. New data arrives only
            // through swapCursor from the loader.
            super(NotificationActivity.this, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            NotificationActivity.NotificationViewHolder holder;

            String number;
            String messagecontent;
            long date;
            if (cursor == null)
            {
                return;
            }
            // The holder was attached in newView, so views are found only once per recycled row.
            holder = (NotificationActivity.NotificationViewHolder)view.getTag();
            // The notification query must supply the number, messagecontent, date and _id columns,
            // because getColumnIndex gives -1 for a missing column.
            number = cursor.getString(cursor.getColumnIndex("number"));
            messagecontent = cursor.getString(cursor.getColumnIndex("messagecontent"));
            // The date is epoch milliseconds, as new Date(long) below expects.
            date = cursor.getLong(cursor.getColumnIndex("date"));
            holder.id = cursor.getLong(cursor.getColumnIndex("_id"));

            holder.from.setText(number);
            holder.body.setText(messagecontent);
            // Makes links in the message body clickable.
            holder.body.setMovementMethod(LinkMovementMethod.getInstance());
            holder.body.setOnLongClickListener(new MessageLongClickListener(this, messagecontent));
            // Medium-length date and time in the device's default locale.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            holder.time.setText(dateFormat.format(new Date(date)));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = NotificationActivity.this.getLayoutInflater().inflate(R.layout.ims_notifications_row, null);
            NotificationActivity.NotificationViewHolder holder = new NotificationActivity.NotificationViewHolder();

            holder.body = view.findViewById(R.id.message_body);
            holder.from = view.findViewById(R.id.from);
            holder.time = view.findViewById(R.id.message_time);

            view.setTag(holder);
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }
    /**
     * Per-row view cache. The id holds the row's _id from the last bind.
     */
    static class NotificationViewHolder {
        private long id;
        private TextView from;
        private TextView time;
        private TextView body;
    }
}
