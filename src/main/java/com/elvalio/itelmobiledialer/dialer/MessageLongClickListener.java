package com.elvalio.itelmobiledialer.dialer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * Long press on a pushed message's body: copies the message text to the clipboard.
 */
class MessageLongClickListener implements View.OnLongClickListener {
    MessageLongClickListener(NotificationActivity.NotificationCursorAdapter adapter, String message) {
        // The adapter only binds the row; the copy needs the message text alone.
        this.message = message;
    }

    @Override
    public boolean onLongClick(View view) {
        Context context = view.getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service or no text, the press is left unconsumed.
        if (clipboard == null || message == null) {
            return false;
        }
        // "message" is only the clip's label. The text is what gets pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText("message", message));
        Toast.makeText(context, R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        // Returning true keeps the long press from also counting as a click.
        return true;
    }

    private final String message;
}
