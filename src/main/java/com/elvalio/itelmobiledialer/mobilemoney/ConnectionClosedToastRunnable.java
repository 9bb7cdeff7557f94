package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * Shows a short connection-closed toast for the country list task.
 */
class ConnectionClosedToastRunnable implements Runnable {
    ConnectionClosedToastRunnable(MoneyTransferActivity.CountryListTask task) {
        owner = task;
    }

    @Override
    public void run() {
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(owner.activity, R.string.connection_closed_alert, 0).show();
    }

    MoneyTransferActivity.CountryListTask owner;
}
