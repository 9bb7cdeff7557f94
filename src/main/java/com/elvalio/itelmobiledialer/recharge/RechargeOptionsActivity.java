/*
 * Checks a recharge card. The Check button trims the PIN and password, rejects empty ones, shows a
 * progress dialog, starts a 30-second timeout and broadcasts the request locally. The receiver
 * registered in onCreate cancels the timeout and then either closes the screen or shows the
 * invalid-card message. If no answer comes, the timeout shows a not-connected message. onDestroy
 * removes the timeout and the receiver so neither runs against a closed screen.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * Recharge by PIN card: the card's PIN and password go to the dialer service ("CHECK_PIN_VALIDITY"),
 * which asks the switch; its answer comes back on "com.elvalio.itelmobiledialer.recharge". A valid
 * card becomes the account (the service stores it and says so) and this screen closes; an invalid
 * one is reported here.
 */
public class RechargeOptionsActivity extends BaseActivity {

    /**
     * How long checkCard waits for the answer broadcast before answerTimeout fires.
     */
    private static final long ANSWER_TIMEOUT_MS = 30000;

    EditText pinInput;
    EditText passwordInput;
    TextView statusText;
    Handler handler;
    ProgressDialog progressDialog;

    private final Runnable answerTimeout = new Runnable() {
        @Override
        public void run() {
            // Also runs if the user cancelled the dialog earlier, because cancelling does not
            // remove this callback.
            progressDialog.dismiss();
            statusText.setText(R.string.not_connected_to_server);
        }
    };

    private final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast on the answer action ends the wait, whether or not it answers this
            // screen's latest request.
            handler.removeCallbacks(answerTimeout);
            progressDialog.dismiss();
            // A missing answer flag counts as false, so it is reported as an invalid card.
            if (intent.getBooleanExtra("CHECK_PIN_VALIDITY", false)) {
                finish();
            } else {
                statusText.setText(R.string.recharge_voucher_invalid);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_options);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_recharge));
        }
        handler = new Handler();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Back cancels the dialog but not the pending timeout.
        progressDialog.setCancelable(true);
        pinInput = findViewById(R.id.voucher_pin);
        passwordInput = findViewById(R.id.voucher_password);
        statusText = findViewById(R.id.voucher_status);
        findViewById(R.id.voucher_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCard();
            }
        });
        // Registered here and unregistered in onDestroy, so answers are heard for as long as the
        // screen exists, even while it is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(answerReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.recharge"));
    }

    void checkCard() {
        String pin = pinInput.getText().toString().trim();
        String pass = passwordInput.getText().toString().trim();
        // Both fields must be non-empty after trimming; otherwise nothing is sent.
        if (pin.length() == 0 || pass.length() == 0) {
            statusText.setText(R.string.recharge_voucher_empty);
            return;
        }
        statusText.setText("");
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The key names the request, and the answer comes back under the same key as a boolean.
        intent.putExtra("CHECK_PIN_VALIDITY", "");
        intent.putExtra("PIN", pin);
        intent.putExtra("pass", pass);
        progressDialog.show();
        // Removing the old callback first keeps a single timeout running when the user taps Check
        // again before an answer arrives.
        handler.removeCallbacks(answerTimeout);
        handler.postDelayed(answerTimeout, ANSWER_TIMEOUT_MS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(answerTimeout);
        progressDialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(answerReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
