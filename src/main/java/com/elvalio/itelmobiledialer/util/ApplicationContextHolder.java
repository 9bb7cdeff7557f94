package com.elvalio.itelmobiledialer.util;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.acra.ACRA;

/**
 * Holds the application context for code that has none at hand (resources, strings, the crash
 * reporter). Set by BaseApplication.onCreate and cleared in onTerminate.
 */
public class ApplicationContextHolder {
    private static volatile Context context;

    public static void setContext(Context ctx) {
        // Falls back to the given context when it has no application context.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static void clearContext() {
        // After this call, getString and getAppResources throw NullPointerException until
        // setContext runs again.
        context = null;
    }

    /**
     * Starts ACRA 4 with the @ReportsCrashes configuration of the application class. ACRA 4.9.2
     * needs classes that newer platforms no longer have (com.android.internal.util.Predicate, and
     * the support library's FragmentActivity for its dialog): where they are missing ACRA cannot
     * load, and the app starts without a crash reporter rather than not at all.
     */
    public static void initCrashReporter(Application application) {
        try {
            ACRA.init(application);
        } catch (LinkageError | TypeNotPresentException e) {
            Log.e("ApplicationContextHolder", "Crash reporter not started: " + e);
        }
    }

    /**
     * Needs setContext to have run; the method does not check for a null context.
     */
    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static Resources getAppResources() {
        return context.getResources();
    }
}
