package com.elvalio.itelmobiledialer.signup;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * The SMS Retriever started: for the next five minutes the PIN SMS reaches
 * SignUpSMSBroadcastReceiver.
 */
class SignupSuccessListener implements OnSuccessListener<Void> {
    SignupSuccessListener(SignupActivity activity) {
        owner = activity;
    }

    @Override
    public void onSuccess(Void result) {
        // Logging only; the PIN itself arrives later through the receiver's listener, not here.
        Log.d("Signup", owner.getClass().getSimpleName() + ": SMS retriever started, waiting for the PIN SMS");
    }

    SignupActivity owner;
}
