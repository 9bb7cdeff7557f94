/*
 * Shows a short connection-closed toast on the top-up log screen. The new-top-up task posts it
 * through the activity's handler when connecting fails.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

class ConnectionClosedRunnable implements Runnable{
    final TopUpLogReportActivity activity;

    ConnectionClosedRunnable(TopUpLogReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
