/*
 * Builds the confirmation page from state the engine already holds: its operator list, indexed by
 * the "operatorIndex" extra, and its current quote in engine.transaction. The confirm button is
 * handled by SendTopUpRequestListener. The outcome arrives as an ACTION_RESULT or ACTION_CLOSED
 * broadcast to a receiver that lives as long as the activity, and that receiver first dismisses
 * the engine's shared progress dialog. A result that is not OK shows the text from
 * TopUpEngine.describe. An OK result maps the status to success, failure or processing, and
 * acknowledging it returns to the log.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * New top-up, second page: shows the operator, number and the server's quote; confirm sends the
 * top-up (269). The reply (stored in the log by the engine) is shown, then the log is brought back.
 */
public class ConfirmTopUpActivity extends BaseActivity {

    TopUpEngine engine;
    int operatorIndex;
    String phoneNumber;
    Handler handler;
    /**
     * Set only once the receiver is registered. An early finish because data is missing leaves it
     * false, so onDestroy skips unregisterReceiver, which throws for a receiver that was never
     * registered.
     */
    private boolean listening;

    private final BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismissed before the action is checked, so the dialog closes on every reply,
            // including a closed connection.
            TopUpEngine.progressDialog.dismiss();
            if (TopUpEngine.ACTION_CLOSED.equals(intent.getAction())) {
                Toast.makeText(ConfirmTopUpActivity.this, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                return;
            }
            // A reply with no "result" extra counts as RESULT_BAD_REQUEST and ends in the failure
            // dialog, never in success.
            int result = intent.getIntExtra("result", TopUpEngine.RESULT_BAD_REQUEST);
            if (result != TopUpEngine.RESULT_OK) {
                new AlertDialog.Builder(ConfirmTopUpActivity.this)
                        .setTitle(R.string.failed)
                        .setMessage(TopUpEngine.describe(ConfirmTopUpActivity.this, result, intent.getStringExtra("message")))
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return;
            }
            // A missing status defaults to 0 and reads as failed; 1 is success, and any other
            // value, such as 2, is shown as still processing.
            int status = intent.getIntExtra("status", 0);
            int text = status == 1 ? R.string.success
                    : status == 0 ? R.string.failed : R.string.your_transaction_is_processing_check_status_later;
            // Not cancelable, so the user has to press OK, which is the only path from here back
            // to the log.
            new AlertDialog.Builder(ConfirmTopUpActivity.this)
                    .setMessage(text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Back to the log, closing both pages of the new top-up.
                            Intent log = new Intent(ConfirmTopUpActivity.this, TopUpLogReportActivity.class);
                            // CLEAR_TOP closes everything above an existing log screen in the
                            // task, including the first top-up page, and SINGLE_TOP gives the
                            // intent to that instance instead of creating a new one. finish() also
                            // closes this page when no log screen is below it.
                            log.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(log);
                            finish();
                        }
                    })
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_topup);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_topup));
        }
        engine = TopUpEngine.getInstance(this);
        handler = new Handler();
        // -1 marks a missing index and fails the range check below.
        operatorIndex = getIntent().getIntExtra("operatorIndex", -1);
        phoneNumber = getIntent().getStringExtra("phoneNumber");

        TopUpEngine.OperatorList list = engine.operatorList;
        // Any failed check, for example index 3 when the list holds two operators, ends the page
        // before the views are filled or the receiver is registered.
        if (list == null || operatorIndex < 0 || operatorIndex >= list.operators.size() || phoneNumber == null) {
            Toast.makeText(this, R.string.operator_not_loaded, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The amount and cost shown are those in engine.transaction when this page opens.
        TopUpEngine.Transaction quote = engine.transaction;
        ((TextView) findViewById(R.id.confirm_operator)).setText(getString(R.string.topup_confirm_operator, list.operators.get(operatorIndex).getName()));
        ((TextView) findViewById(R.id.confirm_number)).setText(getString(R.string.topup_confirm_number, phoneNumber));
        ((TextView) findViewById(R.id.confirm_amount)).setText(getString(R.string.topup_confirm_amount, quote.amount));
        ((TextView) findViewById(R.id.confirm_cost)).setText(getString(R.string.topup_confirm_cost, quote.cost, quote.currency));

        // The listener gets this activity; the server's answer comes back through replyReceiver
        // rather than through the listener.
        findViewById(R.id.confirm_topup).setOnClickListener(new SendTopUpRequestListener(this));
        findViewById(R.id.confirm_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        IntentFilter filter = new IntentFilter(TopUpEngine.ACTION_RESULT);
        filter.addAction(TopUpEngine.ACTION_CLOSED);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
        ContextCompat.registerReceiver(this, replyReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        listening = true;
    }

    @Override
    protected void onDestroy() {
        if (listening) {
            unregisterReceiver(replyReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this page, which goes back to the first top-up page beneath
        // it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
