package com.elvalio.itelmobiledialer.service;

/**
 * Maps DialerService.registrationState (the network the provisioning server reported: 100 to 107
 * for the carrier networks named in AnalyticsHelper, anything else for other networks) to the
 * suffix of the STUN_INFO file: 100..107 give 1..8, everything else 0 (no suffix).
 */
public class RegistrationHelper {

    public static int getRegistrationCode(int registrationState) {
        // Only the eight network states 100..107 get a suffix: 100 gives 1, 103 gives 4, 107 gives
        // 8.
        if (registrationState >= 100 && registrationState <= 107) {
            return registrationState - 99;
        }
        return 0;
    }

    /** The STUN_INFO file name for an operator code and a registration state. */
    public static String getStunInfoFileName(String opCode, int registrationState) {
        int code = getRegistrationCode(registrationState);
        // Example: op "ab" with state 103 gives "STUN_INFO_ab_4"; any state outside 100..107 gives
        // "STUN_INFO_ab".
        return "STUN_INFO_" + opCode + (code == 0 ? "" : "_" + code);
    }
}
