/*
 * Tears down the current registration and clears the static registration and balance state, along
 * with the UI that shows it. It then resets the provisioning data and runs a StunTask on this same
 * thread, whose callback restarts the SIP provider.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * "pauseRegistrationAndSendStunRequest" (SettingsActivity after an operator code change):
 * unregisters from the old switch, provisions again for the stored operator code, then restarts
 * the provider against the new configuration.
 */
class PauseRegistrationThread implements Runnable {
    private final DialerService service;

    PauseRegistrationThread(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        SIPProvider provider = service.sipProvider;
        if (provider != null) {
            provider.pause();
            provider.requestRegistration(0);
        }
        SIPProvider.registered = false;
        SIPProvider.loggedIn = false;
        // All four balance fields are emptied before the UI is told, so nothing keeps showing the
        // old switch's balance.
        SIPProvider.balance = SIPProvider.balanceAmount = SIPProvider.currency = SIPProvider.balanceCurrency = "";
        service.updateRegistrationImage(false);
        service.updateBalance("");
        SIPProvider.getStunInfo().reset();
        // run() is called directly, so provisioning blocks this thread, and the callback restarts
        // the provider whatever result it reports.
        new StunTask(service, result -> {
            Log.i("DialerService", "PauseRegistrationThread: provisioning result " + result);
            if (service.sipProvider != null) {
                service.sipProvider.stunAttempts = 0;
            }
            SIPProvider.registrationPaused = false;
            service.lastRestartTime = 0;
            service.restartSipProvider();
        }).run();
    }
}
