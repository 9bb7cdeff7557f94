/*
 * Runnable that shows a short connection-closed toast on the activity held by the given
 * MobileMoneyLoginTask, reading owner.activity only when it runs.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

class ConnectionClosedGatewayToastRunnable implements Runnable {
    ConnectionClosedGatewayToastRunnable(MoneyTransferActivity.MobileMoneyLoginTask task) {
        owner = task;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }

    MoneyTransferActivity.MobileMoneyLoginTask owner;
}
