package com.elvalio.itelmobiledialer.recharge;

import java.util.Comparator;

/**
 * One recharge of the account as the report server lists it; as a Comparator it orders records
 * newest first (dateTime is "yyyy-MM-dd HH:mm:ss", so the text order is the time order).
 */
public class RechargeRecord implements Comparator<RechargeRecord> {
    String description = "";
    String amount = "";
    /** As the server names it, e.g. "Recharge Card", "Balance Sent". */
    String type = "";
    String dateTime = "";

    @Override
    public int compare(RechargeRecord a, RechargeRecord b) {
        // Reversing the operands gives newest first. Records of the same second keep their server
        // order, because Collections.sort is stable.
        return b.dateTime.compareTo(a.dateTime);
    }
}
