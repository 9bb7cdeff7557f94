package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * Whether the signalling log is shared (prefs "MobileDialer" key "network_log_sharing"). While it
 * is on, SIPProvider logs every packet it sends and receives.
 */
public class NetworkLogSharingManager {

    public static boolean isEnabled() {
        // False while DialerService is not running, whatever the preference holds.
        DialerService service = DialerService.instance;
        return service != null && service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("network_log_sharing", false);
    }
}
