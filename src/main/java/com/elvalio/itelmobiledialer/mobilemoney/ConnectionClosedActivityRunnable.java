/*
 * Runnable that shows the connection-closed alert through MoneyTransferActivity.showAlert, on the
 * activity held by the given DialerLoginTask, reading owner.activity only when it runs.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

class ConnectionClosedActivityRunnable implements Runnable {
    ConnectionClosedActivityRunnable(MoneyTransferActivity.DialerLoginTask task) {
        owner = task;
    }

    @Override
    public void run() {
        MoneyTransferActivity.showAlert(owner.activity, owner.activity.getString(R.string.connection_closed_alert));
    }

    MoneyTransferActivity.DialerLoginTask owner;
}
