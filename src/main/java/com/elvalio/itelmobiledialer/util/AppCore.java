package com.elvalio.itelmobiledialer.util;

/**
 * The process-wide core object. It is created with the class, so BaseApplication finds it before
 * anything else runs.
 */
public class AppCore {
    /**
     * Built when the class loads, so no lock or null check is needed.
     */
    private static final AppCore instance = new AppCore();

    private AppCore() {
    }

    public static AppCore getInstance() {
        return instance;
    }
}
