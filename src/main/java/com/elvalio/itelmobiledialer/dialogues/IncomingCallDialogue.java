/*
 * Shows an incoming-call prompt naming the caller and closes it once the user or the dialer
 * decides. The window is set to appear over the lock screen and turn the screen on. Accepting
 * opens the call screen and broadcasts "acceptcall" with the number. Rejecting broadcasts
 * "rejectcall" with the number; the reject button, the Back key and leaving the app while
 * undecided all take this path. A local broadcast carrying "stop_dialogue" closes the prompt
 * without sending either.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

public class IncomingCallDialogue extends BaseActivity {

    /**
     * Finishes the activity for any broadcast on the filter registered in onCreate that carries a
     * "stop_dialogue" extra; only the key's presence counts, not its value.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("stop_dialogue")) {
                    IncomingCallDialogue.this.finish();
                }
            }
        }
    };
    private String phoneNumber;
    /**
     * Set only in onYes, so that onUserLeaveHint does not also reject a call that was already
     * accepted.
     */
    private boolean accepted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; the icon drawable itself is
        // attached after the layout is set.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        this.setContentView(R.layout.dialogue_incoming);
        setTitle(R.string.app_name);

        TextView text = findViewById(R.id.msg);
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phonenumber");
        String name = ContactUtils.getContactDisplayName(this, phoneNumber);
        // A null contact lookup falls back to the raw number, so the message always names the
        // caller somehow.
        if (name == null)
            name = phoneNumber;
        text.setText(getString(R.string.incoming_call_from) + " " + name);

        Drawable icon = ImageLoader.getInstance(this).getDefaultIcon();
        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, icon);

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver,
                new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        // Show the dialogue over the lock screen and wake the device
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);

        // Obtains a new KeyguardLock and re-enables the keyguard when the dialogue is destroyed,
        // after the window flags set in onCreate.
        KeyguardManager keymgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keymgr.newKeyguardLock("MyApp");
        keyguardLock.reenableKeyguard();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys return false and are left to default handling; Back counts as a reject and is
        // consumed.
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return false;
        onNo(null);
        return true;
    }

    /**
     * The view may be null when this is called from onKeyDown or onUserLeaveHint rather than from
     * the button.
     */
    public void onNo(View view) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("rejectcall", phoneNumber);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Leaving the app, for example by pressing Home, while the call is still undecided rejects
        // it.
        if (!accepted)
            onNo(null);
    }

    public void onYes(View view) {
        // The call screen is opened before the accept broadcast, with extras marking it as an
        // incoming call started from this dialogue.
        Intent activeCall = new Intent(IncomingCallDialogue.this,
                CallFrameGUIActivity.class);
        activeCall.putExtra("from_dialer", "incoming");
        activeCall.putExtra("number", phoneNumber);
        activeCall.putExtra("fromDialogue", true);
        this.startActivity(activeCall);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("acceptcall", phoneNumber);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Set before finish so that a user-leave callback caused by starting the call screen finds
        // the call already accepted.
        accepted = true;
        finish();
    }
}
