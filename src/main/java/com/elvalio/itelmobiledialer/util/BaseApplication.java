package com.elvalio.itelmobiledialer.util;

import androidx.multidex.MultiDexApplication;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are offered through a dialog the user confirms, then mailed to the configured
 * address.
 */
@ReportsCrashes(
        mailTo="crash-reports@mail.example",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info, //optional. default is a warning sign
        resDialogTitle = R.string.crash_dialog_title, // optional. default is your application name
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, // optional. when defined, adds a user text field input with this text resource as a label
        resDialogOkToast = R.string.crash_dialog_ok_toast, // optional. displays a Toast message when the user accepts to send a report.
        resNotifIcon = android.R.drawable.stat_notify_error,
        resNotifText = R.string.crash_notif_text,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title
)
public class BaseApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Startup stops with an exception if AppCore has no instance, before the context holder is
        // set.
        if(AppCore.getInstance() == null){
            throw new NullPointerException();
        }

        // Init Context
        ApplicationContextHolder.setContext(this);

        // Runs after setContext, so the crash reporter sees the stored context.
        ApplicationContextHolder.initCrashReporter(this);
    }

    @Override
    public void onTerminate() {
        if(AppCore.getInstance() == null){
            throw new NullPointerException();
        }
        // Releases the stored context before the superclass is terminated.
        ApplicationContextHolder.clearContext();
        super.onTerminate();
    }
}
