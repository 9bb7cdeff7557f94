package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.util.ArrayList;

/**
 * SMS compose screen. Started by DialerService.startSms with the String extra "to1" (the number to
 * pre-fill) or from the SMS history. Sending hands the numbers and the text to DialerService's
 * "sendsms" command; the switch's answer comes back as a message from the service.
 */
public class NewSMSActivity extends BaseActivity {

    private EditText toEdit;
    private EditText messageEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sms);
        setTitle(R.string.title_new_sms);
        toEdit = findViewById(R.id.sms_to);
        messageEdit = findViewById(R.id.sms_message);

        // When a number is given, focus moves to the message, since only the text is left to type.
        String to = getIntent().getStringExtra("to1");
        if (to != null) {
            toEdit.setText(to);
            messageEdit.requestFocus();
        }
    }

    /** Send button: one or more numbers separated by commas or semicolons, and a non-empty text. */
    public void onSend(View view) {
        ArrayList<String> recipients = new ArrayList<>();
        // Example: "123, ;456" gives [123, 456]; pieces that are empty after trimming are dropped.
        for (String number : toEdit.getText().toString().split("[,;]")) {
            if (number.trim().length() > 0) {
                recipients.add(number.trim());
            }
        }
        String text = messageEdit.getText().toString();

        // The checks run in this order and stop at the first problem. Nothing is sent unless SIP
        // registration is up.
        if (recipients.isEmpty()) {
            Toast.makeText(this, R.string.empty_number_alert, Toast.LENGTH_SHORT).show();
            return;
        }
        if (text.trim().length() == 0) {
            Toast.makeText(this, R.string.sms_empty_message_alert, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!SIPProvider.registered) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
            return;
        }

        // Here "to1" is a String array, while the intent that starts this screen carries it as a
        // single String. The screen closes at once, and the outcome comes back from the service.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("sendsms", "");
        intent.putExtra("to1", recipients.toArray(new String[0]));
        intent.putExtra("compose", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
