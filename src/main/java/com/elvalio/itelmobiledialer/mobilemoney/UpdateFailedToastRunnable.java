/*
 * Runnable that shows a long update-failed toast on the activity held by the given UpdateListener,
 * reading owner.activity only when it runs.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

class UpdateFailedToastRunnable implements Runnable {
    UpdateFailedToastRunnable(MoneyTransferActivity.UpdateListener listener) {
        this.owner = listener;
    }

    @Override
    public void run() {
        Toast.makeText(owner.activity, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
    }

    MoneyTransferActivity.UpdateListener owner;
}
