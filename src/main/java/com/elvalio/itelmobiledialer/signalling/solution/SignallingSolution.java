package com.elvalio.itelmobiledialer.signalling.solution;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * The signalling solution (transport variant) chosen for the current network; the choice is kept
 * in prefs "sig_sol" through DialerService.saveSigSolution.
 */
public class SignallingSolution {
    private static volatile int solution;

    /**
     * The value is set in memory first. It is saved to prefs only while DialerService.instance
     * exists; otherwise only this process keeps it.
     */
    public static void setSolution(int s) {
        solution = s;
        DialerService service = DialerService.instance;
        if (service != null) {
            service.saveSigSolution(s);
        }
    }

    public static int getSolution() {
        return solution;
    }
}
