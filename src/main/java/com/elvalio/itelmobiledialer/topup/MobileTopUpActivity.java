/*
 * Runs the first top-up page through a single receiver. Engine replies arrive as
 * ACTION_OPERATOR_LIST, ACTION_AMOUNT or ACTION_CLOSED broadcasts, and each one first dismisses
 * the shared progress dialog. Choosing an operator goes to OperatorSelectedListener; when its list
 * reply is OK, showAmounts copies that operator's products into the product spinner. Picking a
 * product sets the amount hint and, for a fixed price, the amount itself. The continue button goes
 * to SendTopUpAmountListener, and an OK amount reply opens ConfirmTopUpActivity with the operator
 * index and the trimmed number. Clearing engine.operatorList on create keeps products from an
 * earlier visit off both pages.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * New top-up, first page: operator (each choice asks the server for its products, 267), product,
 * amount and number; continue asks for a quote (268) and opens the confirmation page.
 */
public class MobileTopUpActivity extends BaseActivity {

    TopUpEngine engine;
    /**
     * Sent to the confirmation page as "operatorIndex", where it indexes
     * engine.operatorList.operators.
     */
    int selectedOperatorIndex;
    Spinner operatorSpinner;
    EditText amountInput;
    Spinner amountSpinner;
    EditText numberInput;
    Handler handler;
    private ArrayAdapter<TopUpEngine.AmountOption> amountAdapter;

    private final BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TopUpEngine.progressDialog.dismiss();
            String action = intent.getAction();
            // A missing result counts as RESULT_BAD_REQUEST; for ACTION_CLOSED the value is not
            // looked at.
            int result = intent.getIntExtra("result", TopUpEngine.RESULT_BAD_REQUEST);
            if (TopUpEngine.ACTION_CLOSED.equals(action)) {
                Toast.makeText(MobileTopUpActivity.this, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
            } else if (result != TopUpEngine.RESULT_OK) {
                if (TopUpEngine.ACTION_OPERATOR_LIST.equals(action)) {
                    // No products to offer for the operator now shown.
                    amountAdapter.clear();
                }
                Toast.makeText(MobileTopUpActivity.this, TopUpEngine.describe(MobileTopUpActivity.this, result,
                        intent.getStringExtra("message")), Toast.LENGTH_LONG).show();
            } else if (TopUpEngine.ACTION_OPERATOR_LIST.equals(action)) {
                // Only an OK list reply refreshes the products. showAmounts matches by name
                // against the spinner's current operator, not by the operator that was asked for.
                showAmounts();
            } else if (TopUpEngine.ACTION_AMOUNT.equals(action)) {
                Intent confirm = new Intent(MobileTopUpActivity.this, ConfirmTopUpActivity.class);
                confirm.putExtra("operatorIndex", selectedOperatorIndex);
                // Trimmed the same way isInputValid trims it before checking.
                confirm.putExtra("phoneNumber", numberInput.getText().toString().trim());
                startActivity(confirm);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_topup);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_topup));
        }
        engine = TopUpEngine.getInstance(this);
        handler = new Handler();
        // Products are those of the operator chosen on this page.
        engine.operatorList = null;

        operatorSpinner = findViewById(R.id.operator_spinner);
        amountSpinner = findViewById(R.id.amount_spinner);
        amountInput = findViewById(R.id.amount_input);
        numberInput = findViewById(R.id.topup_number_input);

        // An empty balance leaves the balance view as the layout defines it.
        if (engine.balance.length() > 0) {
            ((TextView) findViewById(R.id.topup_balance)).setText(getString(R.string.balance_colon) + engine.balance + " " + engine.currency);
        }

        // The spinner shows each Operator through toString, and showAmounts compares that text
        // with getName.
        ArrayAdapter<Operator> operatorAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, engine.config.operators);
        operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operatorSpinner.setAdapter(operatorAdapter);
        // On a non-empty spinner Android reports the first item as selected after layout, so
        // OperatorSelectedListener runs for the first operator without a touch.
        operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener(this));

        amountAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        amountSpinner.setAdapter(amountAdapter);
        amountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TopUpEngine.AmountOption option = amountAdapter.getItem(position);
                // A fixed-price product, such as 10.0 to 10.0, writes "10" into the field. A
                // range, such as 5 to 50, leaves the field as it is and only updates the hint.
                if (option.minimum == option.maximum) {
                    amountInput.setText(plain(option.minimum));
                }
                amountInput.setHint(getString(R.string.topup_range, plain(option.minimum), plain(option.maximum)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no product selected the hint falls back to the plain amount label.
                amountInput.setHint(R.string.amount);
            }
        });

        findViewById(R.id.send_amount).setOnClickListener(new SendTopUpAmountListener(this));

        // With no operators configured, both spinners stay empty and the page stays open behind
        // the warning.
        if (engine.config.operators.isEmpty()) {
            Toast.makeText(this, R.string.operator_not_loaded, Toast.LENGTH_LONG).show();
        }

        IntentFilter filter = new IntentFilter(TopUpEngine.ACTION_OPERATOR_LIST);
        filter.addAction(TopUpEngine.ACTION_AMOUNT);
        filter.addAction(TopUpEngine.ACTION_CLOSED);
        ContextCompat.registerReceiver(this, replyReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // onCreate has no early return, so the receiver is always registered by now and can be
        // unregistered without a check.
        unregisterReceiver(replyReceiver);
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

    /** Fills the product spinner with the loaded products of the operator shown in the spinner. */
    private void showAmounts() {
        // Cleared first, so a missing list or an unmatched operator leaves the spinner empty
        // rather than showing the previous operator's products.
        amountAdapter.clear();
        TopUpEngine.OperatorList list = engine.operatorList;
        Object selected = operatorSpinner.getSelectedItem();
        if (list == null || selected == null) {
            return;
        }
        for (int i = 0; i < list.operators.size(); i++) {
            if (list.operators.get(i).getName().equals(selected.toString())) {
                // amountsByOperator runs parallel to operators, so index i holds operator i's
                // products; only the first name match is used.
                amountAdapter.addAll(list.amountsByOperator.get(i));
                break;
            }
        }
        if (amountAdapter.getCount() > 0) {
            // Points the spinner at the first product; the product listener takes the amount hint
            // from the selected item.
            amountSpinner.setSelection(0);
        }
    }

    /** Checks the number and the amount (against the chosen product's range); marks what is wrong. */
    boolean isInputValid() {
        String number = numberInput.getText().toString().trim();
        String amountText = amountInput.getText().toString().trim();
        // The checks stop at the first problem, so only one field shows an error at a time, the
        // number before the amount.
        if (number.length() == 0) {
            numberInput.setError(getString(R.string.empty_number_alert));
            return false;
        }
        // An optional leading plus and 4 to 15 digits: "+4512345678" passes, while "123" and "12
        // 34" fail.
        if (!number.matches("\\+?[0-9]{4,15}")) {
            numberInput.setError(getString(R.string.entered_number_not_valid));
            return false;
        }
        if (amountText.length() == 0) {
            amountInput.setError(getString(R.string.give_amount));
            return false;
        }
        double amount;
        try {
            // parseDouble takes '.' as the decimal point whatever the locale, so "12,5" is
            // rejected as invalid.
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            amountInput.setError(getString(R.string.invalid_amount));
            return false;
        }
        if (amount <= 0) {
            amountInput.setError(getString(R.string.zero_amount_alert));
            return false;
        }
        TopUpEngine.AmountOption option = (TopUpEngine.AmountOption) amountSpinner.getSelectedItem();
        // With no product selected, both range checks are skipped. With a range of 5 to 50, 4.99
        // is too low, 50.01 is too high, and 5 and 50 pass.
        if (option != null && amount < option.minimum) {
            amountInput.setError(getString(R.string.amount_is_too_low));
            return false;
        }
        if (option != null && amount > option.maximum) {
            amountInput.setError(getString(R.string.amount_is_too_high));
            return false;
        }
        return true;
    }

    private static String plain(double value) {
        // Whole values lose their ".0" and others stay as they are: 10.0 becomes "10" and 12.5
        // stays "12.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
