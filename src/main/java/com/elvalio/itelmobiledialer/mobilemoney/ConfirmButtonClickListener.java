/*
 * Handles the confirm button on the transfer confirmation page. When the shared session is
 * connected, it opens the password dialog and clears the field, the error text and the error
 * background. Otherwise it shows a not-connected message dialog with finishAfterDismiss set.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

class ConfirmButtonClickListener implements View.OnClickListener {
    ConfirmButtonClickListener(TransferConfirmationFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(View view) {
        if (MoneyTransferActivity.session.isConnected()) {
            owner.passwordDialog.show();
            owner.passwordEditText.setText("");
            owner.errorMessageView.setText("");
            owner.passwordEditText.setBackgroundResource(R.drawable.edit_text_background);
        } else {
            TransferConfirmationFragment.showMessageDialog(owner, owner.getString(R.string.not_connected_to_server), true);
        }
    }

    TransferConfirmationFragment owner;
}
