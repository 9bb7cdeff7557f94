package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * Call mode 1: the provider is still registering. Asks for a registration, waits up to 15 s for
 * it and then places the call; without a registration the dial pad shows "Unregistered".
 */
class RegistrationWaitThread extends Thread {
    private final DialerService service;
    private final String number;

    RegistrationWaitThread(DialerService service, String number) {
        this.service = service;
        this.number = number;
    }

    @Override
    public void run() {
        SIPProvider provider = service.sipProvider;
        if (provider == null) {
            return;
        }
        service.updateDisplayStatus(service.getStatusText(1));
        // A stopped provider is started in full, provisioning included; a running one only needs a
        // fresh REGISTER.
        if (!provider.isActive()) {
            provider.start();
        } else {
            provider.requestRegistration(60);
        }
        // Polls the shared registered flag every 250 ms for at most 15 s, about 60 checks. An
        // interrupt abandons the call without showing any status.
        long end = System.currentTimeMillis() + 15000L;
        while (!SIPProvider.registered && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (SIPProvider.registered) {
            DialerService.startCall(service, number, provider.pendingCallMode);
        } else {
            service.updateDisplayStatus(service.getStatusText(2));
            service.showToast(service.getString(R.string.dialer_not_registered));
        }
    }
}
