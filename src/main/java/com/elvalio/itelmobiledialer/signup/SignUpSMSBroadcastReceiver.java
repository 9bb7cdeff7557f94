package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS Retriever broadcast (declared in the manifest) that Play Services sends once
 * the PIN SMS for this app arrives, and hands the message text to the listener the signup screen
 * set.
 */
public class SignUpSMSBroadcastReceiver extends BroadcastReceiver {

    interface Listener {
        void onSmsReceived(String message);
    }

    /**
     * Static and volatile because the system creates a fresh receiver for each broadcast, so the
     * listener cannot live on the instance. Null means no screen is waiting.
     */
    private static volatile Listener listener;

    static void setListener(Listener l) {
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        // Missing extras or a missing status end the broadcast without any effect.
        Status status = extras != null ? (Status) extras.get(SmsRetriever.EXTRA_STATUS) : null;
        if (status == null) {
            return;
        }
        // Only SUCCESS carries a message. A null message or no listener drops it, TIMEOUT is only
        // logged, and any other status is ignored.
        if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
            Listener l = listener;
            if (message != null && l != null) {
                l.onSmsReceived(message);
            }
        } else if (status.getStatusCode() == CommonStatusCodes.TIMEOUT) {
            Log.d("Signup", "SMS retriever timed out without a PIN SMS");
        }
    }
}
