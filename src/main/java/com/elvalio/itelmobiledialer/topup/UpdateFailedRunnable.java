package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * Shows an "update failed" toast on the log screen when the status check cannot connect or send.
 */
class UpdateFailedRunnable implements Runnable {

    final CheckTopUpStatusTask task;

    UpdateFailedRunnable(CheckTopUpStatusTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.activity, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
    }
}
