/*
 * Runnable that shows a short connection-closed toast. SendTransactionTask posts it to the
 * fragment's handler from its worker thread when the session is not connected. The owner task is
 * stored but never read.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.ApplicationContextHolder;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

class ConnectionClosedAsyncToastRunnable implements Runnable {
    ConnectionClosedAsyncToastRunnable(TransferConfirmationFragment.SendTransactionTask task) {
        owner = task;
    }

    @Override
    public void run() {
        // The application's context: the fragment may have been detached when this runs.
        Toast.makeText(ApplicationContextHolder.getContext(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }

    TransferConfirmationFragment.SendTransactionTask owner;
}
