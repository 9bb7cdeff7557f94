/*
 * Checks the transfer form when Submit is pressed. It captures the account number, amount and
 * notification number into the fragment's fields and classifies the amount into amountState. A
 * valid form starts TransferTask when the session is connected, or DataLoadTask (which logs in
 * rather than sending the amount) when it is not. Otherwise the first failing check, in the order
 * no banks, empty account number, empty amount, zero amount, unparseable amount, gets the error
 * background, focus and an alert.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

class SubmitClickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;

    SubmitClickListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        boolean valid;
        // This flag ends up true only when transaction types are loaded and an account number
        // was entered.
        boolean typesAndAccountGiven = true;
        if (this.fragment.transactionTypes.size() == 0) {
            typesAndAccountGiven = false;
        }
        // Stored on the fragment because fillTransferInfo and TransferTask read this field, not
        // the live input.
        this.fragment.accountNumber = this.fragment.transactionNumberInput.getText().toString();
        if (this.fragment.accountNumber.length() == 0) {
            typesAndAccountGiven = false;
        }
        this.fragment.amount = this.fragment.amountInput.getText().toString();
        // An empty amount skips parsing, so amountState keeps the value from an earlier click and
        // valid is false.
        if (this.fragment.amount.length() != 0) {
            try {
                boolean isZero;
                // Float.parseFloat decides the class: "0.00" gives 0.0f and state 0, "12.5" gives
                // state 1, and "abc" throws and gives state -1.
                if (Float.parseFloat(this.fragment.amount) == 0.0f) {
                    isZero = true;
                } else {
                    isZero = false;
                }
                // Valid needs banks loaded, an account number and a non-zero amount.
                if (!typesAndAccountGiven || isZero) {
                    valid = false;
                } else {
                    valid = true;
                }
                if (isZero) {
                    this.fragment.amountState = 0;
                } else {
                    this.fragment.amountState = 1;
                }
            } catch (NumberFormatException e) {
                this.fragment.amountState = -1;
                valid = false;
            }
        } else {
            valid = false;
        }
        // Captured whether or not the form is valid.
        this.fragment.notificationNumber = this.fragment.notificationNumberInput.getText().toString();
        if (valid) {
            if (MoneyTransferActivity.session.isConnected()) {
                this.fragment.new TransferTask().execute(new Void[0]);
            } else {
                this.fragment.new DataLoadTask().execute(new Void[0]);
            }
        } else if (this.fragment.transactionTypes.size() == 0) {
            this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background_error);
            this.fragment.transactionTypeSpinner.requestFocus();
            this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
            this.fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background);
            MoneyTransferInputFragment.showAlert(this.fragment, this.fragment.getString(R.string.not_available), false);
        } else if (this.fragment.accountNumber.length() == 0) {
            this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
            this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background_error);
            this.fragment.accountNumberHolder.requestFocus();
            this.fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background);
            MoneyTransferInputFragment.showAlert(this.fragment, this.fragment.getString(R.string.give_account_number), false);
        } else if (this.fragment.amount.length() == 0) {
            this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
            this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
            this.fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
            this.fragment.amountInput.requestFocus();
            MoneyTransferInputFragment.showAlert(this.fragment, this.fragment.getString(R.string.give_amount), false);
        } else {
            if (this.fragment.amountState == 0) {
                this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                this.fragment.amountInput.requestFocus();
                MoneyTransferInputFragment.showAlert(this.fragment, this.fragment.getString(R.string.zero_amount_alert), false);
            } else if (this.fragment.amountState == -1) {
                this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                this.fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                this.fragment.amountInput.requestFocus();
                MoneyTransferInputFragment.showAlert(this.fragment, this.fragment.getString(R.string.invalid_amount), false);
            }
        }
    }
}
