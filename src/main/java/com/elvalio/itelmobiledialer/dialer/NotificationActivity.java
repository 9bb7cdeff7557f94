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
import java.util.Set;

/**
 * Lists stored notifications through a loader and, when started with a title and a body, also
 * shows them in a dialog.
 */
public class NotificationActivity
        extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private NotificationCursorAdapter adapter;

     @Override
    public void onCreate(Bundle paramBundle) {
         super.onCreate(paramBundle);
         setContentView(R.layout.activity_notification);
         getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
         ImageView imageView = (ImageView) findViewById(R.id.background_image_view);
         ImageLoader.getInstance(this).loadBackground(this, imageView, true);
         new Handler();
         this.adapter =  new NotificationCursorAdapter(null);

         ListView listView = (ListView) findViewById(R.id.list_notifications);

         listView.setAdapter(this.adapter);

         ImageButton localImageButton = (ImageButton) findViewById(R.id.back_button);
         localImageButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View paramAnonymousView) {
                 Intent paramAnonymousViews = new Intent(NotificationActivity.this, RootActivity.class);
                 // 131072 is FLAG_ACTIVITY_REORDER_TO_FRONT and 65536 is
                 // FLAG_ACTIVITY_NO_ANIMATION: this brings back the running RootActivity instead
                 // of creating a new one.
                 paramAnonymousViews.setFlags(131072);
                 paramAnonymousViews.addFlags(65536);
                 startActivity(paramAnonymousViews);
                 finish();
             }
         });



         // Loader id 0 is also the id destroyed in onDestroy; keep the two the same.
         getSupportLoaderManager().initLoader(0, null, NotificationActivity.this);

         Intent intent = getIntent();
         Bundle extra = intent.getExtras();
         if (extra != null) {
             Object hasMap = intent.getExtras().keySet();
             Iterator iterator = ((Set) hasMap).iterator();

             while (iterator.hasNext()) {
                 String key = (String) iterator.next();
                 Log.d("NotificationActivity", "IntentExtra: " + key + " -> " + intent.getExtras().get(key));
             }
         }
         String title = intent.getStringExtra("title");
         String body = intent.getStringExtra("body");
         String link = intent.getStringExtra("link");

         // The dialog needs both a title and a body; the link is optional and is only added when
         // not empty.
         if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(title)) {
             Intent pushIntent = new Intent(getApplicationContext(), DialogActivity.class);
             // 268435456 is FLAG_ACTIVITY_NEW_TASK and 131072 is FLAG_ACTIVITY_REORDER_TO_FRONT,
             // so an open dialog is reused.
             pushIntent.setFlags(268435456);
             pushIntent.addFlags(131072);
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
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }
    @Override
    public void onLoadFinished(Loader<Cursor> paramc_2, Cursor c) {
        updateCursor((Cursor) c);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int paramInt, Bundle paramBundle) {
        AsyncCursorLoader notificationCursorLoader = new AsyncCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                Cursor cursor = null;
                try {
                    // A database error is logged and yields a null cursor, so the list stays empty
                    // and no error reaches the user.
                    cursor = CallLogDatabase.getInstance(getContext()).getNotifications();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (cursor != null) {
                    // Watching NOTIFICATION_URI lets the loader reload when notifications are
                    // stored, so the list refreshes by itself.
                    registerContentObserver(cursor, CallLogDatabase.NOTIFICATION_URI);
                    Log.i("notification","count: "+cursor.getCount());
                }

                return cursor;
            }
        };
        return notificationCursorLoader;
    }
    @Override
    public void onLoaderReset(Loader<Cursor> paramc_2) {
        // On loader reset, the cursor is dropped from the adapter before the loader closes it.
        this.adapter.swapCursor(null);
    }
    public void updateCursor(Cursor cursor) {
        this.adapter.swapCursor(cursor);
    }
    class NotificationCursorAdapter
            extends CursorAdapter {
        /**
         * The cursor argument is ignored; data only arrives through the loader callback.
         */
        public NotificationCursorAdapter(Cursor cursor)
        {
            super(NotificationActivity.this, null, false);
        }

        @Override
        public void bindView(View paramView, Context paramContext, Cursor paramCursor) {
            NotificationActivity.NotificationViewHolder localNotificationViewHolder;

            String number;
            String messagecontent;
            long date;
            if (paramCursor == null)
            {
                return;
            }
            localNotificationViewHolder = (NotificationActivity.NotificationViewHolder)paramView.getTag();
            number = paramCursor.getString(paramCursor.getColumnIndex("number"));
            messagecontent = paramCursor.getString(paramCursor.getColumnIndex("messagecontent"));
            date = paramCursor.getLong(paramCursor.getColumnIndex("date"));
            localNotificationViewHolder.id = paramCursor.getLong(paramCursor.getColumnIndex("_id"));

            localNotificationViewHolder.from.setText(number);
            localNotificationViewHolder.body.setText(messagecontent);
            localNotificationViewHolder.body.setMovementMethod(LinkMovementMethod.getInstance());
            localNotificationViewHolder.body.setOnLongClickListener(new MessageLongClickListener(this, messagecontent));
            // 2 and 2 are DateFormat.MEDIUM for both the date and the time.
            DateFormat localDateFormat = DateFormat.getDateTimeInstance(2, 2);
            localNotificationViewHolder.time.setText(localDateFormat.format(new Date(date)));
        }

        @Override
        public View newView(Context paramContext, Cursor paramCursor, ViewGroup paramViewGroup) {
            View localView = NotificationActivity.this.getLayoutInflater().inflate(R.layout.ims_notifications_row, null);
            NotificationActivity.NotificationViewHolder localNotificationViewHolder = new NotificationActivity.NotificationViewHolder();

            localNotificationViewHolder.body = (TextView) localView.findViewById(R.id.message_body);
            localNotificationViewHolder.from = (TextView) localView.findViewById(R.id.from);
            localNotificationViewHolder.time = (TextView) localView.findViewById(R.id.message_time);

            localView.setTag(localNotificationViewHolder);
            return localView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Rows are reported as not all enabled, which keeps the list from treating every row
            // as selectable.
            return false;
        }
    }
    static class NotificationViewHolder {
        private long id;
        private TextView from;
        private TextView time;
        private TextView body;
    }
}
