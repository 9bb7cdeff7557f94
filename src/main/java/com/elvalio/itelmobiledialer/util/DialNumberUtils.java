package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

/**
 * Numbers for call-through: the dialled number reduced to its dialable characters and, when asked,
 * put behind the chosen access number (prefs "access") with a pause: "<access>,<number>#".
 */
public class DialNumberUtils {

    /**
     * Example: "+1 555-0100" through access "0123" gives "0123,0015550100%23"; a null number gives
     * "" or "<access>,%23".
     */
    public static String toDialNumber(String number, SharedPreferences prefs, boolean throughAccessNumber) {
        String digits = number == null ? "" : number.replaceAll("[^0-9*#+]", "");
        if (digits.startsWith("+")) {
            digits = "00" + digits.substring(1);
        }
        // Removes any "+" left inside the number after the leading one was turned into "00".
        digits = digits.replace("+", "");
        String access = prefs == null ? "" : prefs.getString("access", "");
        // Not asked, or no access number stored: the digits go out alone, with no trailing "#".
        if (!throughAccessNumber || access == null || access.length() == 0) {
            return digits.replace("#", "%23");
        }
        // "#" is written as %23 so that it survives Uri.parse("tel:" + ...).
        return (access.replaceAll("[^0-9*#+]", "") + "," + digits + "#").replace("#", "%23");
    }
}
