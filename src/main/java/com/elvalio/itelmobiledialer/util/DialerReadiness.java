package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Whether the engine can carry a signup request: the provider has its configuration and socket
 * (SIPProvider.startProvider got past provisioning).
 */
public class DialerReadiness {
    /**
     * Reads SIPProvider.providerStarted at the moment of the call; nothing waits for it to change.
     */
    public static boolean isReady() {
        return SIPProvider.providerStarted;
    }
}
