/*
 * Reads versionName once, when the class is first loaded, and keeps it in a constant. An empty
 * string means there was no context, no package info or no versionName.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The installed app's versionName (from the manifest), read once through the application context.
 */
public class AppVersion {
    /**
     * Set at class load, so a context stored later does not change it. The class must first be
     * used after ApplicationContextHolder.setContext, or it keeps "" for the life of the process.
     */
    public static final String version = readVersion();

    private static String readVersion() {
        Context context = ApplicationContextHolder.getContext();
        if (context == null) {
            return "";
        }
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
