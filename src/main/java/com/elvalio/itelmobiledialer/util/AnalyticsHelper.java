/*
 * Wraps Firebase Analytics in a lazily created, process-wide singleton that tags the user and
 * every event with a network label, a fixed app version string, the signalling library version and
 * an operator code. getInstance builds the instance on the first call and sets the user properties
 * only then. updateNetworkTypeProperty and updateOpcodeProperty refresh them later. logEvent reads
 * DialerService's static registration state and dialer type, plus the stored op_code, on every
 * call, so each event carries the values of that moment.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class AnalyticsHelper {

    private static AnalyticsHelper instance;
    private Context appContext = null;
    private FirebaseAnalytics analytics;
    private SharedPreferences preferences;

    private AnalyticsHelper(Context context) {

        // Only the application context is kept, so the singleton does not hold on to the caller's
        // context.
        appContext = context.getApplicationContext();
        analytics = FirebaseAnalytics.getInstance(appContext);
        // This is the same "MobileDialer" preferences file that ImageLoader uses, and the op_code
        // key is read from it.
        preferences = appContext.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

    }

    public static AnalyticsHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (AnalyticsHelper.class) {
                if (instance == null) {
                    instance = new AnalyticsHelper(context);
                    // These user properties are set once, at creation, so network_type goes stale
                    // unless updateNetworkTypeProperty is called after the registration state
                    // changes.
                    instance.analytics.setUserProperty("network_type", getNetworkType());
                    instance.analytics.setUserProperty("app_version", "4.2.0");
                    instance.analytics.setUserProperty("stun_version", SIPProvider.getVersion());
                    instance.analytics.setUserProperty("release_type", "RELEASE");
                }
            }
        }
        return instance;
    }

    private static String getNetworkType() {
        String networkType;
        // Codes 100 to 107 map to fixed labels, and any other value gives "Other Network".
        switch (DialerService.registrationState) {
            case 100:
                networkType = "Etisalat WiFi";
                break;
            case 101:
                networkType = "Etisalat Mobile Data";
                break;
            case 102:
                networkType = "Etisalat Social Pack";
                break;
            case 103:
                networkType = "Etisalat Free Data";
                break;
            case 104:
                networkType = "DU Mobile Data";
                break;
            case 105:
                networkType = "DU Social Pack";
                break;
            case 106:
                networkType = "DU Free Data";
                break;

            case 107:
                networkType = "DU Wifi";
                break;

            default:
                networkType = "Other Network";
                break;
        }
        return networkType;
    }

    public void logEvent(String eventName, AnalyticsParam... params) {
        Bundle bundle = new Bundle();
        for (AnalyticsParam param : params) {
            // Caller parameters go in first, so the fixed keys written below overwrite any
            // parameter of the same name. For example, a parameter with key "app_version" is
            // replaced.
            bundle.putString(param.key, param.value);
        }
        bundle.putString("network_type", getNetworkType());
        bundle.putString("app_version", "4.2.0");
        bundle.putString("stun_version", SIPProvider.getVersion());
        // The stored code gets a one-letter prefix from the dialer type: "S" for SILVER, "P" for
        // PLUS, and none otherwise. For example, a stored "123" under SILVER is logged as "S123".
        if (DialerService.dialer == DialerService.Dialer.SILVER) {
            bundle.putString("opcode",
                    "S" + preferences.getString("op_code", ""));
        } else if (DialerService.dialer == DialerService.Dialer.PLUS) {
            bundle.putString("opcode",
                    "P" + preferences.getString("op_code", ""));
        } else {
            bundle.putString("opcode", preferences.getString("op_code", ""));
        }
        analytics.logEvent(eventName, bundle);
    }

    public void setUserId(String userId) {
        analytics.setUserId(userId);
    }

    public void updateOpcodeProperty(String opcode) {
        analytics.setUserProperty("opcode", opcode);
    }

    public void updateNetworkTypeProperty() {
        analytics.setUserProperty("network_type", getNetworkType());
    }
}
