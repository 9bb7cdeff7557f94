/*
 * Keeps one instance for the process and asks the telephony services for line numbers: first the
 * number of each active subscription, then, only if that found none, the single line-1 number.
 * Each call builds a new list.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's own line numbers, one per active SIM, used to pre-fill the signup number.
 */
public class TelephonyInfo {
    private static TelephonyInfo instance;
    private final Context context;

    private TelephonyInfo(Context context) {
        // The application context is kept so the process-wide instance holds no activity; later
        // getInstance calls ignore their argument.
        this.context = context.getApplicationContext();
    }

    public static synchronized TelephonyInfo getInstance(Context context) {
        if (instance == null) {
            instance = new TelephonyInfo(context);
        }
        return instance;
    }

    /**
     * The line numbers the SIMs report, without duplicates; null when none is known or the phone
     * state permission is missing.
     */
    public ArrayList<String> getPhoneNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        try {
            // The subscription API exists from API 22; older phones go straight to the line-1
            // fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptions = sm != null ? sm.getActiveSubscriptionInfoList() : null;
                if (subscriptions != null) {
                    for (SubscriptionInfo info : subscriptions) {
                        String number = info.getNumber();
                        // Skips empty numbers and numbers already seen, so two SIMs reporting one
                        // number give one entry.
                        if (!TextUtils.isEmpty(number) && !numbers.contains(number)) {
                            numbers.add(number);
                        }
                    }
                }
            }
            if (numbers.isEmpty()) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String number = tm != null ? tm.getLine1Number() : null;
                if (!TextUtils.isEmpty(number)) {
                    numbers.add(number);
                }
            }
        } catch (SecurityException e) {
            // A missing permission on either call ends the lookup with null, dropping any numbers
            // already gathered.
            return null;
        }
        return numbers.isEmpty() ? null : numbers;
    }
}
