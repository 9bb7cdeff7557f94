/*
 * Tries each configured signalling domain in list order with a DNS lookup and stops at the first
 * that resolves. It then clears SIPProvider.signallingDomainMx and saves that domain through the
 * running DialerService.
 */
package com.elvalio.itelmobiledialer.protocol.domain;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.InetAddress;
import java.util.List;

/**
 * Refreshes the signalling domain: resolves the operator's configured signalling domains in turn
 * and saves the first one that resolves (DialerService.saveSignallingDomain).
 */
public class DomainTask implements Runnable {

    @Override
    public void run() {
        DialerService service = DialerService.instance;
        List<String> domains = SIPProvider.getStunInfo().duSignallingDomain;
        // Does nothing without a running service or a domain list, and if no domain resolves,
        // nothing is saved.
        if (service == null || domains == null) {
            return;
        }
        for (String domain : domains) {
            try {
                InetAddress address = InetAddress.getByName(domain);
                Log.i("DomainTask", domain + " -> " + address.getHostAddress());
                SIPProvider.signallingDomainMx = false;
                service.saveSignallingDomain(domain);
                return;
            } catch (Exception e) {
                // A failed lookup is only logged, and the loop goes on to the next domain.
                Log.w("DomainTask", "cannot resolve " + domain + ": " + e);
            }
        }
    }
}
