package com.elvalio.itelmobiledialer.dialer;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * The in-call screen. DialerService opens it with "from_dialer" = "incoming" or "outgoing" and
 * "number"; IncomingCallDialogue opens it for an accepted call with "fromDialogue" = true; the
 * call notifications open it with "app.intent.incoming_call" or "app.intent.running_call" =
 * "accept" or "dismiss". It shows the progress, status and running duration that the service
 * broadcasts on "com.elvalio.dialer.broadcastfromdialer", and sends the user's choices to the
 * service as commands on "com.elvalio.itelmobiledialer.dialerguiintent".
 */
public class CallFrameGUIActivity extends BaseActivity {
    /**
     * Must match the action DialerService listens on for commands.
     */
    private static final String COMMAND_ACTION = "com.elvalio.itelmobiledialer.dialerguiintent";
    /**
     * Must match the action the service broadcasts its updates on.
     */
    private static final String DIALER_ACTION = "com.elvalio.dialer.broadcastfromdialer";

    /**
     * True while the shown call screen has a call: from its creation until the call ends or the
     * screen is destroyed. RootActivity reads it.
     */
    public static boolean isRunning;

    // The screen on display, so that a relaunch replaces it instead of stacking a second one,
    // and the call it shows, so that a relaunch without extras shows the same call.
    private static CallFrameGUIActivity current;
    /**
     * Static so the call outlives a relaunched screen. An empty number means no call.
     */
    private static String callNumber = "";
    /**
     * True while an incoming call waits to be accepted or rejected. It decides which controls are
     * shown.
     */
    private static boolean ringing;
    /**
     * Kept so a recreated screen shows the last status and duration without waiting for the next
     * broadcast.
     */
    private static String lastStatus = "";
    private static String lastDuration = "";

    private TextView nameView, numberView, statusView, durationView, dtmfDigitsView;
    private ImageView photoView;
    private View incomingControls, callControls, dtmfPad;
    private ToggleButton muteButton, speakerButton, bluetoothButton, soundButton;
    // Bumped for each call shown, so that only the latest call watcher keeps running.
    private volatile int watchGeneration;
    /**
     * Set once the call is over. After that, commands and watchers do nothing. It is volatile
     * because the watcher threads read it.
     */
    private volatile boolean ended;

    /**
     * Closes the screen when the engine has no call any more (READY and not running) although no
     * "call_finish" reached this screen, e.g. a call refused before the screen had registered its
     * receiver. The engine leaves READY as soon as it starts a call, so a check 1.5 s after
     * the screen opens does not catch a call still being placed. Checks every second after that.
     */
    private void watchCall() {
        // Taking a new generation stops any earlier watcher at its next check.
        final int generation = ++watchGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long wait = 1500;
                while (generation == watchGeneration && !ended && !isFinishing()) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // An interrupt ends the watching.
                        return;
                    }
                    wait = 1000;
                    // Read without locking on this thread, so it is checked again on the UI thread
                    // before anything is done.
                    if (SIPProvider.callState == CallState.READY && !SIPProvider.callRunning) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (generation == watchGeneration && !ended
                                        && SIPProvider.callState == CallState.READY && !SIPProvider.callRunning) {
                                    showStatus(getString(R.string.calls_call_ended));
                                    endScreen(1500);
                                }
                            }
                        });
                        // One close per watcher. This watcher stops once it has posted the check.
                        return;
                    }
                }
            }
        }, "CallFrameWatch").start();
    }

    /**
     * Service updates: "display_status" and "display_duration" are shown; a connected status ends
     * ringing; "call_finish" ends the screen; "stop_dialogue" ends a call still ringing (the
     * caller gave up).
     */
    private final BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without extras carries nothing to show.
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            // One key is handled per broadcast, and the first match in this order wins.
            if (bundle.containsKey("display_status")) {
                String status = bundle.getString("display_status");
                showStatus(status);
                // Matched against the connected text, so the service must send that same string
                // for ringing to stop.
                if (getString(R.string.connected).equals(status)) {
                    ringing = false;
                    showControls();
                }
            } else if (bundle.containsKey("display_duration")) {
                lastDuration = bundle.getString("display_duration");
                durationView.setText(lastDuration);
            } else if (bundle.containsKey("call_finish")) {
                String text = bundle.getString("call_finish");
                showStatus(text == null || text.length() == 0 ? getString(R.string.calls_call_ended) : text);
                endScreen(1500);
            } else if (bundle.containsKey("stop_dialogue")) {
                // A call that has already been answered is not ended by stop_dialogue.
                if (ringing) {
                    showStatus(getString(R.string.calls_call_ended));
                    endScreen(1500);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only one call screen at a time: an older instance is closed.
        if (current != null && current != this) {
            current.finish();
        }
        current = this;
        isRunning = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_call_frame);

        nameView = findViewById(R.id.call_name);
        numberView = findViewById(R.id.call_number);
        statusView = findViewById(R.id.call_status);
        durationView = findViewById(R.id.call_duration);
        dtmfDigitsView = findViewById(R.id.dtmf_digits);
        photoView = findViewById(R.id.call_photo);
        incomingControls = findViewById(R.id.incoming_controls);
        callControls = findViewById(R.id.call_controls);
        dtmfPad = findViewById(R.id.dtmf_pad);
        muteButton = findViewById(R.id.mute_button);
        speakerButton = findViewById(R.id.speaker_button);
        bluetoothButton = findViewById(R.id.bluetooth_button);
        soundButton = findViewById(R.id.sound_button);

        // Registered before handleIntent, which may already send a command whose replies arrive
        // here.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
                new IntentFilter(DIALER_ACTION));
        // created = true lets a first launch with no call close the screen.
        handleIntent(getIntent(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After this, getIntent() returns the new intent.
        setIntent(intent);
        handleIntent(intent, false);
    }

    /**
     * A new call (from_dialer) resets the screen; notification actions accept, reject or end the
     * call shown; an intent with neither just shows the current call again.
     */
    private void handleIntent(Intent intent, boolean created) {
        String from = intent.getStringExtra("from_dialer");
        String number = intent.getStringExtra("number");
        if (from != null && (number == null || number.length() == 0) && callNumber.length() != 0 && !ended) {
            // Accepting a ringing call places it with an empty number, and the service then opens
            // this screen again for that same call: keep the caller shown, stop ringing.
            if (ringing) {
                ringing = false;
                lastStatus = getString(R.string.calls_connecting);
            }
        } else if (from != null) {
            callNumber = number == null ? "" : number;
            boolean fromDialogue = intent.getBooleanExtra("fromDialogue", false);
            // A call accepted in IncomingCallDialogue arrives with fromDialogue and is no longer
            // ringing.
            ringing = from.equals("incoming") && !fromDialogue;
            ended = false;
            isRunning = true;
            lastDuration = "";
            lastStatus = ringing ? getString(R.string.incoming_call)
                    : (from.equals("incoming") ? getString(R.string.calls_connecting) : getString(R.string.calls_dialing));
            // the switch may have answered before this screen could hear the "connected" status
            if (!ringing && SIPProvider.callState == CallState._200_OK) lastStatus = getString(R.string.connected);
            // Audio routing is read fresh for each new call.
            resetToggles();
            // A call ringing on a locked phone is offered by IncomingCallDialogue, which shows
            // over the lock screen and reopens this screen once accepted.
            KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (ringing && keyguard != null && keyguard.isKeyguardLocked()) {
                Intent dialogue = new Intent(this, IncomingCallDialogue.class);
                dialogue.putExtra("phonenumber", callNumber);
                dialogue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialogue);
                // The return skips showCall and the watcher for a screen that is closing.
                finish();
                return;
            }
        }
        // Runs for every intent, including one with no extras, so a relaunch redraws the current
        // call.
        showCall();
        watchCall();

        String incomingAction = intent.getStringExtra("app.intent.incoming_call");
        String runningAction = intent.getStringExtra("app.intent.running_call");
        if ("accept".equals(incomingAction)) {
            onAccept(null);
        } else if ("dismiss".equals(incomingAction)) {
            onReject(null);
        } else if ("dismiss".equals(runningAction)) {
            onEndCall(null);
        }
        // "accept" on the running-call notification only brings this screen forward.
        if (created && from == null && incomingAction == null && runningAction == null
                && callNumber.length() == 0) {
            // Opened with no call to show.
            finish();
        }
    }

    private void showCall() {
        String name = ContactUtils.getContactDisplayName(this, callNumber);
        // A number with no contact shows the number as the name.
        nameView.setText(name != null ? name : callNumber);
        numberView.setText(callNumber);
        // An empty number skips the photo lookup, and the default person image is shown.
        Bitmap photo = callNumber.length() == 0 ? null : ContactUtils.getContactPhoto(this, callNumber);
        if (photo != null) {
            photoView.setImageBitmap(photo);
        } else {
            photoView.setImageResource(R.drawable.person);
        }
        statusView.setText(lastStatus);
        durationView.setText(lastDuration);
        showControls();
    }

    private void showControls() {
        incomingControls.setVisibility(ringing ? View.VISIBLE : View.GONE);
        callControls.setVisibility(ringing ? View.GONE : View.VISIBLE);
        if (ringing) {
            // The DTMF pad is hidden while ringing. Once the call runs, it is left as the user set
            // it.
            dtmfPad.setVisibility(View.GONE);
        }
    }

    private void showStatus(String status) {
        // Stored so a relaunched screen shows the same status. Null shows as empty.
        lastStatus = status == null ? "" : status;
        statusView.setText(lastStatus);
    }

    /** A new call's toggles show the audio routing as it stands (it outlives a call). */
    private void resetToggles() {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        muteButton.setChecked(audio != null && audio.isMicrophoneMute());
        speakerButton.setChecked(audio != null && audio.isSpeakerphoneOn());
        bluetoothButton.setChecked(audio != null && audio.isBluetoothScoOn());
        // The sound toggle always starts unchecked.
        soundButton.setChecked(false);
        dtmfDigitsView.setText("");
        dtmfPad.setVisibility(View.GONE);
    }

    /**
     * A local broadcast: only receivers inside this app see the command.
     */
    private void sendCommand(String key, String value) {
        Intent intent = new Intent(COMMAND_ACTION);
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Closes the screen after the delay, once; the call is over. */
    private void endScreen(final long delayMs) {
        // Set first so button handlers and watchers stop acting on this call.
        ended = true;
        // The call is over: RootActivity no longer brings this screen forward.
        if (current == this) {
            isRunning = false;
        }
        ringing = false;
        // Cleared so a later launch with no call closes instead of showing this one.
        callNumber = "";
        // Controls are hidden at once, so no command can be sent during the delay.
        incomingControls.setVisibility(View.GONE);
        callControls.setVisibility(View.GONE);
        // 0 is used when the user ended the call: the screen closes at once.
        if (delayMs == 0) {
            finish();
            return;
        }
        // Timed on its own thread so the "call ended" status shows for delayMs of real time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only shortens the wait. The screen still closes.
                    Thread.sleep(delayMs);
                } catch (InterruptedException ignored) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }, "CallFrameEnd").start();
    }

    public void onAccept(View view) {
        // Also makes the call key do nothing on a call that is already running.
        if (!ringing || ended) {
            return;
        }
        sendCommand("from_call", "accept");
        ringing = false;
        showStatus(getString(R.string.calls_connecting));
        showControls();
    }

    public void onReject(View view) {
        if (ended) {
            return;
        }
        sendCommand("from_call", "reject");
        showStatus(getString(R.string.calls_call_ended));
        endScreen(0);
    }

    public void onEndCall(View view) {
        if (ended) {
            return;
        }
        // The same command as reject: the service ends the call either way.
        sendCommand("from_call", "reject");
        showStatus(getString(R.string.calls_call_ended));
        endScreen(0);
    }

    public void onMute(View view) {
        // The toggle has already flipped when the click handler runs, so isChecked() is the new
        // state.
        sendCommand("from_call", muteButton.isChecked() ? "start_mute" : "stop_mute");
    }

    public void onSpeaker(View view) {
        sendCommand("from_call", speakerButton.isChecked() ? "start_speaker" : "stop_speaker");
    }

    public void onBluetooth(View view) {
        sendCommand("from_call", bluetoothButton.isChecked() ? "start_bluetooth" : "stop_bluetooth");
    }

    public void onSound(View view) {
        sendCommand("from_call", soundButton.isChecked() ? "start_sound" : "stop_sound");
    }

    public void onShowKeypad(View view) {
        dtmfPad.setVisibility(dtmfPad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** A DTMF key: its label is the digit, sent into the call (the engine plays its tone). */
    public void onDtmfKey(View view) {
        String digit = ((Button) view).getText().toString();
        sendDtmf(digit.charAt(0));
    }

    private void sendDtmf(char digit) {
        // No tones before the call is answered or after it ends.
        if (ringing || ended) {
            return;
        }
        // Anything but 0-9, star and pound is dropped.
        if (!((digit >= '0' && digit <= '9') || digit == '*' || digit == '#')) {
            return;
        }
        dtmfDigitsView.append(String.valueOf(digit));
        sendCommand("send_dtmf", String.valueOf(digit));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key's dial character, or 0 when it has none.
        char number = event.getNumber();
        if ((number >= '0' && number <= '9') || number == '*' || number == '#') {
            sendDtmf(number);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_CALL) {
            onAccept(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            if (ringing) {
                onReject(null);
            } else {
                onEndCall(null);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves the call running behind the other apps; the notification or the app's
            // launcher brings this screen back.
            if (!ended) {
                moveTaskToBack(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
        // Stops any watcher thread at its next check.
        watchGeneration++;
        // Only the current screen clears the shared flag. An older screen closed by a newer one
        // leaves it set.
        if (current == this) {
            current = null;
            isRunning = false;
        }
        super.onDestroy();
    }
}
