/*
 * Handles OK in the password dialog. If the typed password matches the one saved in the
 * "MobileDialer" preferences, it shows a progress dialog, marks a transfer as running, arms a
 * one-minute timeout and starts SendTransactionTask. A wrong password leaves the dialog open and
 * shows an error, and a lost connection closes the dialog with a not-connected message.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

class PasswordOkClickListener implements View.OnClickListener {
    PasswordOkClickListener(TransferConfirmationFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View view) {
        // The connection is checked again here because it may have closed while the dialog was
        // open.
        if (MoneyTransferActivity.session.isConnected()) {
            SharedPreferences pref = owner.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            String correctPassword = pref.getString("password", "");
            String inputPassword = owner.passwordEditText.getText().toString();

            if (inputPassword.equals(correctPassword)) {

                owner.passwordDialog.dismiss();
                String message = owner.getString(R.string.your_transaction_is_processing);
                // The dialog is stored in the fragment's static field, where the timeout below
                // also picks it up.
                TransferConfirmationFragment.progressDialog = ProgressDialog.show(owner.getActivity(), "", "", true);
                TransferConfirmationFragment.progressDialog.setMessage(message);
                // This flag blocks the pending-status re-checks in MoneyTransferLogFragment until
                // it is cleared.
                MoneyTransferActivity.isTransferring = true;

                // Give up waiting for the result after one minute
                final ProgressDialog dialog = TransferConfirmationFragment.progressDialog;
                // The timeout acts only if the same dialog is still showing. If it was dismissed
                // earlier, the runnable does nothing, and otherwise it tells the user to check
                // later, clears isTransferring and notifies the tracker.
                owner.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                            String message = owner.getString(R.string.your_transaction_is_processing_check_status_later);
                            TransferConfirmationFragment.showMessageDialog(owner, message, false);
                            MoneyTransferActivity.isTransferring = false;
                            TransactionStatusTracker.getInstance(owner.getActivity()).onTransactionTimeout();
                        }

                    }
                }, 60000L);

                // The task ignores its constructor argument, and its doInBackground sends the
                // request over the session socket.
                owner.new SendTransactionTask(null).execute(new Void[0]);
            } else {
                // The dialog stays open, so the user can retype. ConfirmButtonClickListener clears
                // the error and background the next time it opens the dialog.
                owner.errorMessageView.setText(R.string.password_is_not_correct);
                owner.passwordEditText.setBackgroundResource(R.drawable.edit_text_background_error);
            }
        } else {
            // finishAfterDismiss is true here, unlike the timeout message.
            owner.passwordDialog.dismiss();
            TransferConfirmationFragment.showMessageDialog(owner, owner.getString(R.string.not_connected_to_server), true);
        }
    }

    TransferConfirmationFragment owner;
}
