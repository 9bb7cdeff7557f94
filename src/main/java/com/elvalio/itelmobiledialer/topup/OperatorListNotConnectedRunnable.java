/*
 * Shows a long not-connected toast on the top-up screen. OperatorSelectedListener posts it to the
 * activity's handler when its operator request cannot connect.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

class OperatorListNotConnectedRunnable implements Runnable {
    final OperatorSelectedListener listener;

    OperatorListNotConnectedRunnable(OperatorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Toast.makeText(listener.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }
}
