/*
 * Runnable that restarts loader 0 of the log fragment, with the fragment as callbacks, only while
 * that fragment is still attached.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import androidx.loader.app.LoaderManager;

/**
 * Reloads the transfer log after statuses were updated.
 */
class ReloadLogRunnable implements Runnable {
    ReloadLogRunnable(MoneyTransferLogFragment fragment) {
        owner = fragment;
    }

    @Override
    public void run() {
        if (owner.isAdded()) {
            LoaderManager.getInstance(owner).restartLoader(0, null, owner);
        }
    }

    MoneyTransferLogFragment owner;
}
