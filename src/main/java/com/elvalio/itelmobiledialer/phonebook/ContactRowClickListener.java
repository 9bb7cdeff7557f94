/*
 * Handles a tap on a contact row by reading that contact's phone numbers from the contacts
 * provider. Blanks and exact repeats are dropped, and the count decides what happens: none shows a
 * toast, one is called at once, and two or more open a picker. A call strips the number down to
 * dialable characters and sends it to the dial pad by local broadcast.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Tapping a contact row calls the contact through the app: a single number is dialled at once,
 * several are offered in a dialog headed by the contact's name and photo. The call goes to the
 * dial pad ("startcall" on its local action), which is brought to the front.
 */
class ContactRowClickListener implements View.OnClickListener {
    /**
     * name heads the picker and tags log lines, contactId selects the phone rows, and thumbUri may
     * be empty or null, which means no icon.
     */
    ContactRowClickListener(CursorAdapter adapter, String name, long contactId, String thumbUri) {
        this.adapter = adapter;
        this.name = name;
        this.contactId = contactId;
        this.thumbUri = thumbUri;
    }

    @Override
    public void onClick(View view) {
        final Context context = view.getContext();
        final ArrayList<String> numbers = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[] {String.valueOf(contactId)}, null);
        // A null cursor is handled like a contact with no numbers, so the toast below is shown.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                // Repeats are matched as exact strings, so "+1 555 0102" and "+15550102" are both
                // listed, though call() turns either into the same digits.
                if (!TextUtils.isEmpty(number) && !numbers.contains(number)) {
                    numbers.add(number);
                }
            }
            cursor.close();
        }
        if (numbers.isEmpty()) {
            Toast.makeText(context, R.string.no_number_found, Toast.LENGTH_SHORT).show();
        } else if (numbers.size() == 1) {
            call(context, numbers.get(0));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(name)
                    .setItems(numbers.toArray(new String[0]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index of the tapped item, and the array was built from
                            // numbers in list order, so it points at the same entry.
                            call(context, numbers.get(which));
                        }
                    });
            // The thumbnail is read on the calling thread while the dialog is built; with no photo
            // the title simply has no icon.
            Drawable photo = loadPhoto(context);
            if (photo != null) {
                builder.setIcon(photo);
            }
            builder.show();
        }
    }

    /**
     * Returns null for an empty URI, a null stream or any failure while opening or decoding, and
     * logs the failure; the stream is closed once decoding ends.
     */
    private Drawable loadPhoto(Context context) {
        if (TextUtils.isEmpty(thumbUri)) {
            return null;
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(thumbUri));
            if (in == null) {
                return null;
            }
            try {
                return Drawable.createFromStream(in, thumbUri);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w("ContactRowClick", "no photo for " + name, e);
            return null;
        }
    }

    private void call(Context context, String number) {
        Intent callIntent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        // Only digits, +, * and # survive, so "+1 (555) 010-2" becomes "+15550102".
        callIntent.putExtra("startcall", number.replaceAll("[^0-9+*#]", ""));
        LocalBroadcastManager.getInstance(context).sendBroadcast(callIntent);
        // The dial pad tab is brought forward only when the context is an activity whose parent is
        // RootActivity; anywhere else the broadcast is the only effect.
        if (context instanceof Activity && ((Activity) context).getParent() instanceof RootActivity) {
            ((RootActivity) ((Activity) context).getParent()).selectDialpadTab();
        }
    }

    final CursorAdapter adapter;
    final String name;
    final long contactId;
    final String thumbUri;
}
