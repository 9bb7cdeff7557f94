package com.elvalio.itelmobiledialer.signup;

import android.os.Handler;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the PIN (4 to 6 digits standing alone) out of the SMS the retriever delivered, stores it as
 * TEMP_PIN and starts the PIN verification, as an SMS from the signup number does.
 */
class SmsReadyCallback implements SignUpSMSBroadcastReceiver.Listener {
    /**
     * The lookarounds reject digits inside longer numbers or words. "code 12345." matches 12345,
     * but "A1234" and "1234567" give no match.
     */
    private static final Pattern PIN = Pattern.compile("(?<![0-9A-Za-z])[0-9]{4,6}(?![0-9A-Za-z])");

    SmsReadyCallback(SignupActivity activity) {
        owner = activity;
    }

    @Override
    public void onSmsReceived(String message) {
        Matcher m = PIN.matcher(message);
        if (!m.find()) {
            Log.d("Signup", "Retrieved SMS holds no PIN: " + message);
            return;
        }
        // Only the first match is used. commit writes synchronously, so TEMP_PIN is stored before
        // PinVerifyTask is posted.
        owner.prefs.edit().putString("TEMP_PIN", m.group()).commit();
        (new Handler()).post(owner.new PinVerifyTask());
        SignupActivity.dismissProgress(owner);
    }

    SignupActivity owner;
}
