package com.elvalio.itelmobiledialer.signup;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * The SMS Retriever could not start (no Play Services): the PIN still comes from the field, an SMS
 * from the signup number or the engine's "pin_received".
 */
class SignupFailureListener implements OnFailureListener {
    SignupFailureListener(SignupActivity activity) {
        owner = activity;
    }

    @Override
    public void onFailure(Exception e) {
        // Logging only: signup carries on without the retriever, so the user sees no error.
        Log.w("Signup", owner.getClass().getSimpleName() + ": SMS retriever not started: " + e);
    }

    SignupActivity owner;
}
