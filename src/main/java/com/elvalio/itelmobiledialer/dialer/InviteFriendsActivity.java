/*
 * Builds a plain-text ACTION_SEND intent from stored preferences and string resources, then
 * finishes at once so no screen of its own stays behind the chooser.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * More page entry 2: hands an invitation naming the app and the user's number to the share
 * chooser, then closes.
 */
public class InviteFriendsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        String appName = getString(R.string.app_name);
        // The number falls back from "phone" to "username" to an empty string, so the invitation
        // is still built when neither is stored.
        String number = prefs.getString("phone", prefs.getString("username", ""));

        Intent invite = new Intent(Intent.ACTION_SEND);
        invite.setType("text/plain");
        invite.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_friends_subject, appName));
        invite.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friends_text, appName, number));
        // createChooser makes the user pick a sharing app each time instead of using a default.
        startActivity(Intent.createChooser(invite, getString(R.string.invite_friends_chooser)));
        finish();
    }
}
