package com.elvalio.itelmobiledialer.service;

/**
 * "rejectcall" / handler code 10: declines a ringing incoming call or hangs up the current call.
 */
class RejectCallThread extends Thread {
    private final DialerService service;

    RejectCallThread(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // With no provider there is nothing to end; endCall itself handles the case of no call.
        if (service != null && service.sipProvider != null) {
            service.sipProvider.endCall();
        }
    }
}
