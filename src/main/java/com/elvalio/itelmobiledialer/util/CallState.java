package com.elvalio.itelmobiledialer.util;

/**
 * States of the one VoIP call the engine carries (SIPProvider.callState). READY: no call;
 * INITIATING: INVITE sent, no answer yet; TRYING: the switch took it (100); RINGING: 180;
 * INCOMING: an INVITE arrived and waits for accept/reject; _200_OK: the call is up.
 */
public enum CallState {
    READY,
    INITIATING,
    TRYING,
    RINGING,
    INCOMING,
    /**
     * Starts with an underscore because a Java name cannot begin with a digit.
     */
    _200_OK
}
