package com.elvalio.itelmobiledialer.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.*;
import android.widget.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.contacts.PhoneContacts;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.dialer.data.db.CallLogDatabase;
import stubs.VoipSwitch;

/** Calls, run from RootActivity against the switch stand-in (1001 = the app, 1002 = the switch's account). */
public class CallsTest extends AppTest {
    private VoipSwitch sw;
    /**
     * Set by dialPad, or directly by a test that starts the app itself.
     */
    private RootActivity root;
    /**
     * The dial pad activity, from tab 2 of root.
     */
    private ITelMobileDialerGUI pad;
    /**
     * display_status texts the dialer broadcasts, collected by the receiver dialPad registers;
     * tests put the list in assertion messages so a failure shows what the frame went through.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void resetCalls() throws Exception {
        sw = standIns.voipSwitch;
        // By default 1002 answers; refusedCallsShowTheReasonAndClose switches it to DECLINE.
        sw.setAnswerMode("1002", VoipSwitch.AnswerMode.ANSWER, 300L);
        // Nulling this singleton makes the next LocalBroadcastManager.getInstance build a new one,
        // so receivers registered in an earlier test, including dialPad's, no longer get
        // broadcasts.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(ImageLoader.class, "instance", null);
        setStatic(CallLogDatabase.class, "instance", null);
        // The call screen keeps its current instance, ringing flag and last texts in statics; they
        // are cleared so a new frame does not pick up an earlier call.
        setStatic(CallFrameGUIActivity.class, "current", null);
        setStatic(CallFrameGUIActivity.class, "ringing", false);
        // These three string statics are reset to the empty string, not to null.
        for (String f : new String[] {"callNumber", "lastStatus", "lastDuration"}) setStatic(CallFrameGUIActivity.class, f, "");
        CallFrameGUIActivity.isRunning = false;
        // Puts the SIP side back to idle: not registered, not logged in, no call, READY state and
        // no provisioning result.
        SIPProvider.getStunInfo().reset();
        SIPProvider.registered = SIPProvider.loggedIn = SIPProvider.callRunning = false;
        SIPProvider.callState = CallState.READY;
        SIPProvider.lastProvisioningResult = 0;
        DialerService.instance = null;
        // Outgoing calls allowed and nothing in progress, so the first call of a test is not held
        // back.
        DialerService.outgoingAllowed = true;
        DialerService.callInProgress = SIPProvider.registrationPaused = false;
        setStatic(DialerService.class, "outgoingCallSkipped", false);
    }

    @After
    public void stopEngine() {
        for (Object s : host.services.values()) {
            if (s instanceof DialerService) {
                SIPProvider p = (SIPProvider) get(s, DialerService.class, "sipProvider");
                if (p != null) p.stop();
            }
        }
    }

    /** Keys and hardware digits with tones, delete / long-press clear, copy-paste, add contact, too long. */
    @Test
    public void dialPadEditsTheNumber() {
        dialPad();
        type("12#");
        assertEquals("12#", pad.getNumber());
        // A hardware key goes through onKeyDown instead of a tap and still appends its digit.
        pad.onKeyDown(KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        // A long press on 0 enters '+', so the number becomes 12#5+.
        key('0').performLongClick();
        assertEquals("12#5+", pad.getNumber());
        // One tone per entry in order: '#' plays TONE_DTMF_P and the long-pressed 0 plays
        // TONE_DTMF_0 even though it enters '+'.
        assertEquals(List.of(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_P,
                ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_0), ShadowToneGenerator.getPlayedTones().stream()
                .map(ShadowToneGenerator.Tone::type).collect(Collectors.toList()));
        // A tap on delete removes only the last character; a long press clears the whole number.
        click(root, R.id.delete);
        assertEquals("12#5", pad.getNumber());
        root.findViewById(R.id.delete).performLongClick();
        assertEquals("", pad.getNumber());

        type("4790");
        // Select all, then copy, puts the whole number on the clipboard.
        popupButton(R.id.select_all_button);
        popupButton(R.id.copy_button);
        ClipboardManager clip = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4790", clip.getPrimaryClip().getItemAt(0).getText().toString());
        root.findViewById(R.id.delete).performLongClick();
        // Pasting into the cleared field brings back 4790.
        popupButton(R.id.paste_button);
        assertEquals("4790", pad.getNumber());

        click(root, R.id.add_contact);
        // outsideIntents records intents sent out of the app in order, so the newest is at the
        // end.
        Intent add = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("4790", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // pasted over the end of the number, the cursor stays after the pasted text
        pad.numberView.setSelection(2, 4);
        popupButton(R.id.paste_button);
        assertEquals("474790", pad.getNumber());
        assertEquals(6, pad.numberView.getSelectionStart());

        root.findViewById(R.id.delete).performLongClick();
        // 23 digits are more than the dialer takes: the status shows dialed_number_too_long and
        // even after 500 ms no INVITE has reached the switch.
        type("12345678901234567890123");
        click(root, R.id.call);
        assertEquals(pad.getString(R.string.dialed_number_too_long), text(root, R.id.status));
        host.run(500);
        assertNull(sw.lastRequest("INVITE"));
    }

    /** Call button -> INVITE, call frame with progress, connected, duration; end -> BYE; logged; empty recalls it. */
    @Test
    public void voipCallConnectsHangsUpAndIsLogged() {
        dialPad();
        // callConnected dials 1002 and waits until the frame shows connected.
        CallFrameGUIActivity frame = callConnected("1002");
        assertEquals("1002", text(frame, R.id.call_number));
        // The frame went through call_progressing before connecting.
        assertTrue(statuses.toString(), statuses.contains(frame.getString(R.string.call_progressing)));
        VoipSwitch.Call call = sw.lastCall();
        assertEquals("1001 1002", call.caller + " " + call.callee);
        // A duration between 00:01 and 00:09 within 5 s shows the timer has ticked at least once.
        assertTrue(until(() -> text(frame, R.id.call_duration).matches("00:0[1-9]"), 5000));
        click(frame, R.id.end_call);
        assertTrue(until(() -> call.state() == VoipSwitch.CallState.ENDED, 5000));
        // The BYE goes to the callee, and tapping end finishes the frame.
        assertEquals("1002", sw.lastRequest("BYE").target());
        assertTrue(frame.isFinishing());

        // The call log is written outside this thread, so the test waits for it.
        assertTrue(until(() -> CallLogDatabase.getInstance(host.app).getLastDialedNumber().equals("1002"), 5000));
        // Tapping call with an empty number does not dial; it fills the pad with the last dialed
        // number.
        click(root, R.id.call);
        assertEquals("1002", pad.getNumber());
    }

    /** Always-ask dialog (call-through / VoIP), then the mobile-data and Wi-Fi preferences. */
    @Test
    public void routingChoosesVoipOrCallThrough() {
        dialPad();
        // The preference stores a radio button id; always_ask_yes makes the call button show a
        // choice dialog.
        prefs().edit().putInt("alwaysask", R.id.always_ask_yes).commit();
        type("4712345678");
        click(root, R.id.call);
        // The negative button picks call-through, which sends an ACTION_CALL whose tel: data is a
        // fixed number, a comma, the dialed digits and '#' encoded as %23.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("tel:+4755500100,4712345678%23", callThrough().getDataString());
        type("1002");
        click(root, R.id.call);
        // The positive button picks VoIP, which sends an INVITE to the switch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> sw.lastRequest("INVITE") != null, 5000));
        hangUpAtFrame();

        // With always ask off and gon set to g_on_call_through, the call goes straight to
        // call-through without a dialog.
        prefs().edit().putInt("alwaysask", R.id.always_ask_no).putInt("gon", R.id.g_on_call_through).commit();
        type("4712345678");
        click(root, R.id.call);
        assertEquals("tel:+4755500100,4712345678%23", callThrough().getDataString());

        // Reports a connected Wi-Fi network; its preference is unset, so the call must use VoIP.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Clearing the switch log keeps the earlier INVITE from satisfying the wait that follows.
        sw.clearLog();
        type("1002");
        click(root, R.id.call);
        assertTrue("Wi-Fi pref defaults to VoIP", until(() -> sw.lastRequest("INVITE") != null, 5000));
        hangUpAtFrame();
    }

    /** Frame Accept (also when routing prefers call-through), switch hang-up, notification Cancel and Accept. */
    @Test
    public void incomingCallsFromTheFrameAndTheNotification() throws Exception {
        dialPad();
        // Routing prefers call-through here, yet an incoming VoIP call must still be accepted from
        // the frame.
        prefs().edit().putInt("gon", R.id.g_on_call_through).commit();
        // The switch calls the app from 1002 and returns the call's id for later lookups.
        String id = sw.placeCall("1002", "1001", "audio");
        CallFrameGUIActivity frame = frame();
        assertEquals(View.VISIBLE, frame.findViewById(R.id.incoming_controls).getVisibility());
        assertEquals(frame.getString(R.string.incoming_call), text(frame, R.id.call_status));
        // An incoming call also posts a notification with two actions.
        assertNotNull(incomingNotification());
        click(frame, R.id.accept_call);
        assertTrue(until(() -> sw.call(id).state() == VoipSwitch.CallState.CONNECTED, 5000));
        assertTrue(until(() -> text(frame, R.id.call_status).equals(frame.getString(R.string.connected)), 5000));
        // When the switch hangs up, the frame finishes.
        sw.hangUp(id);
        assertTrue(until(frame::isFinishing, 5000));

        String declined = sw.placeCall("1002", "1001", "audio");
        frame();
        // The first notification action declines the call, and the switch records final code 603.
        send(incomingNotification().actions[0]);
        assertTrue(until(() -> sw.call(declined).finalCode() == 603, 5000));

        String accepted = sw.placeCall("1002", "1001", "audio");
        // Waits for RINGING so the notification found next belongs to this call; the result is not
        // asserted.
        until(() -> sw.call(accepted).state() == VoipSwitch.CallState.RINGING, 5000);
        // The second action accepts the call.
        send(incomingNotification().actions[1]);
        assertTrue(until(() -> sw.call(accepted).state() == VoipSwitch.CallState.CONNECTED, 5000));
        hangUpAtFrame();
        assertTrue(until(() -> sw.call(accepted).state() == VoipSwitch.CallState.ENDED, 5000));
    }

    /** On a locked phone IncomingCallDialogue offers the call: yes connects, no declines. */
    @Test
    public void lockedPhoneOffersIncomingCallsInTheDialogue() {
        dialPad();
        // With the keyguard locked, an incoming call opens IncomingCallDialogue.
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        String id = sw.placeCall("1002", "1001", "audio");
        IncomingCallDialogue dialogue = until(IncomingCallDialogue.class);
        // The message ends with the caller's number.
        assertTrue(text(dialogue, R.id.msg).endsWith("1002"));
        click(dialogue, R.id.yes_button);
        assertTrue(until(() -> sw.call(id).state() == VoipSwitch.CallState.CONNECTED, 5000));
        assertNotNull(frame());
        sw.hangUp(id);
        // The call must be over before the second one is placed.
        assertTrue(until(() -> SIPProvider.callState == CallState.READY, 5000));

        String declined = sw.placeCall("1002", "1001", "audio");
        // host.last still returns the first dialogue until a new one opens, so the wait compares
        // instances.
        IncomingCallDialogue second = host.waitFor(() -> {
            IncomingCallDialogue d = host.last(IncomingCallDialogue.class);
            return d != dialogue ? d : null;
        }, 5000);
        click(second, R.id.no_button);
        assertTrue(until(() -> sw.call(declined).finalCode() == 603, 5000));
    }

    /** Mute, speaker, bluetooth, sound reach AudioManager; DTMF keys reach the switch. */
    @Test
    public void inCallControlsReachAudioAndSwitch() {
        dialPad();
        CallFrameGUIActivity frame = callConnected("1002");
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // While a call is up, the audio mode is MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        click(frame, R.id.mute_button);
        assertTrue(audio.isMicrophoneMute());
        click(frame, R.id.mute_button);
        assertFalse(audio.isMicrophoneMute());
        // a command built at run time, not the call screen's own literal
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("from_call", new StringBuilder("start_").append("mute").toString()));
        // Delivers the broadcast; the call screen acts on the command and mutes the microphone.
        host.step();
        assertTrue(audio.isMicrophoneMute());
        click(frame, R.id.speaker_button);
        assertTrue(audio.isSpeakerphoneOn());
        click(frame, R.id.bluetooth_button);
        assertTrue(audio.isBluetoothScoOn());
        // Two taps on the sound button leave the mode at MODE_NORMAL.
        click(frame, R.id.sound_button);
        click(frame, R.id.sound_button);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        // The keypad button shows the DTMF pad; its 5 key is found by its text and tapped.
        click(frame, R.id.keypad_button);
        ArrayList<View> keys = new ArrayList<>();
        frame.findViewById(R.id.dtmf_pad).findViewsWithText(keys, "5", View.FIND_VIEWS_WITH_TEXT);
        keys.get(0).performClick();
        host.step();
        assertEquals("5", text(frame, R.id.dtmf_digits));
        // The switch records the digit against the call.
        assertTrue(until(() -> sw.lastCall().dtmf().contains("5"), 5000));
        hangUpAtFrame();
    }

    /** A native call opens OutgoingCallDialogue; yes calls through the app, no lets the phone dial once. */
    @Test
    public void nativeCallsAreOfferedToTheApp() {
        dialPad();
        // Stores the integrate-native choice as a radio button id, so outgoing-call broadcasts
        // open OutgoingCallDialogue.
        prefs().edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();
        OutgoingCallDialogue yes = nativeCall("+4790067890");
        assertNotNull(yes);
        click(yes, R.id.yes_button);
        assertTrue(until(() -> sw.lastRequest("INVITE") != null, 5000));
        // The INVITE carries the number without its '+'.
        assertEquals("4790067890", sw.lastRequest("INVITE").target());
        hangUpAtFrame();

        // A spaced form of a number opens a new dialogue.
        OutgoingCallDialogue no = nativeCall("+47 900 67 890");
        assertTrue(no != yes);
        click(no, R.id.no_button);
        // No lets the phone dial: an ACTION_CALL whose number is URI-encoded, '+' as %2B and
        // spaces as %20.
        Intent dial = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:%2B47%20900%2067%20890", dial.getDataString());
        // The phone's own call that follows opens no dialogue, so nativeCall returns the earlier
        // one; the call after that is offered again.
        assertTrue("the phone's own call passes", nativeCall("+4790067890") == no);
        assertTrue("the next native call is offered again", nativeCall("+4790067890") != no);
    }

    /** The operator's websites take turns on the dial pad every 3 s, until the dial pad closes. */
    @Test
    public void operatorWebsitesRotateWhileTheDialPadIsOpen() {
        standIns.provisioning.setOperatorField("87025", "operatorWebsite", "http://127.0.0.1/a,http://127.0.0.1/b");
        dialPad();
        String first = text(root, R.id.website);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Whichever site shows first, after 3 s of main looper time the other one shows.
        assertEquals(first.endsWith("/a") ? "http://127.0.0.1/b" : "http://127.0.0.1/a", text(root, R.id.website));
        // Destroying the dial pad must remove the rotating runnable from its handler.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(pad);
        assertFalse(pad.handler.hasCallbacks((Runnable) get(pad, ITelMobileDialerGUI.class, "websiteRotator")));
    }

    /** The switch refuses a call over the limit -> DialogActivity CALL_LIMIT_EXCEED with its reason. */
    @Test
    public void callLimitOpensItsDialog() {
        dialPad();
        // A limit of 0 makes the switch refuse the next call from 1001.
        sw.setCallLimit("1001", 0);
        type("1002");
        click(root, R.id.call);
        DialogActivity dialog = until(DialogActivity.class);
        // The dialog's type comes in the intent extra KEY_DIALOG_TYPE, its text is the switch's
        // reason, and the call frame then finishes.
        assertEquals(DialogActivity.DialogType.CALL_LIMIT_EXCEED, dialog.getIntent().getSerializableExtra("KEY_DIALOG_TYPE"));
        assertEquals("call limit exceeded", text(dialog, R.id.dialog_message));
        assertTrue(until(() -> host.last(CallFrameGUIActivity.class).isFinishing(), 5000));
    }

    /** Tab 0 lists a made and a missed call with name, number and time; tapping one calls back. */
    @Test
    public void callLogListsCallsAndCallsBack() {
        dialPad();
        PhoneContacts.install();
        // WRITE_CONTACTS lets PhoneContacts.add insert the contact through the content resolver.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        PhoneContacts.add(host.app.getContentResolver(), "Kari Nordmann", false, null, "1002");
        callConnected("1002");
        hangUpAtFrame();
        // A call the switch hangs up before it is answered is logged as missed.
        String missed = sw.placeCall("1002", "1001", "audio");
        frame();
        sw.hangUp(missed);
        assertTrue(until(() -> SIPProvider.callState == CallState.READY, 5000));

        CallLogActivity log = tab(root, 0);
        ListView list = root.findViewById(R.id.call_log_list);
        // Two rows: the newest, the missed call, comes first, and the outgoing call second.
        assertTrue(until(() -> list.getAdapter().getCount() == 2, 5000));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Kari Nordmann", text(row, R.id.call_log_name));
        assertEquals("1002", text(row, R.id.call_log_number));
        assertEquals(log.getString(R.string.calls_missed), text(row, R.id.call_log_type));
        assertFalse(text(row, R.id.call_log_time).isEmpty());
        // The outgoing row's type only has to start with calls_outgoing.
        assertTrue(text(list.getAdapter().getView(1, null, list), R.id.call_log_type).startsWith(log.getString(R.string.calls_outgoing)));

        sw.clearLog();
        // Tapping a row calls its number back.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        assertTrue(until(() -> sw.lastRequest("INVITE") != null, 5000));
        assertEquals("1002", sw.lastRequest("INVITE").target());
        hangUpAtFrame();
    }

    // error paths

    /** Not registered, VoIP-only operator: the call waits for registration, then "not registered"; no INVITE. */
    @Test
    public void notRegisteredCallIsNotPlaced() {
        // With CALLTHROUGH off for the operator there is no fallback route.
        standIns.provisioning.setOperatorField("87025", "CALLTHROUGH", "false");
        // The wrong password keeps registration from succeeding.
        account("1001", "wrong");
        root = startToTabs();
        pad = tab(root, 2);
        // Registration has been tried before the call is made.
        assertTrue(until(() -> sw.lastRequest("REGISTER") != null, 10000));
        type("1002");
        click(root, R.id.call);
        // The call waits for registration, so the toast can take up to 25 s.
        assertTrue(until(() -> pad.getString(R.string.dialer_not_registered).equals(ShadowToast.getTextOfLatestToast()), 25000));
        // The status shows unregistered and no INVITE was sent.
        assertEquals(pad.getString(R.string.unregistered), text(root, R.id.status));
        assertNull(sw.lastRequest("INVITE"));
    }

    /** Refusals: the callee declines, the number is unknown: the frame shows the switch's reason and closes. */
    @Test
    public void refusedCallsShowTheReasonAndClose() {
        dialPad();
        // 1002 now declines; the frame shows the switch's reason, closes, and the call ends with
        // 603.
        sw.setAnswerMode("1002", VoipSwitch.AnswerMode.DECLINE, 0L);
        type("1002");
        click(root, R.id.call);
        CallFrameGUIActivity frame = frame();
        assertTrue(until(frame::isFinishing, 10000));
        assertTrue(statuses.toString(), statuses.stream().anyMatch(s -> s.contains("declined")));
        assertEquals(603, sw.lastCall().finalCode());

        statuses.clear();
        // The switch does not know 555 and refuses with "Unknown number 555".
        type("555");
        click(root, R.id.call);
        // host.last can still give the first, finishing frame, so the wait asks for a different
        // instance.
        CallFrameGUIActivity second = host.waitFor(() -> host.last(CallFrameGUIActivity.class) != frame
                ? host.last(CallFrameGUIActivity.class) : null, 5000);
        assertTrue(until(second::isFinishing, 10000));
        assertTrue(statuses.toString(), statuses.contains("Unknown number 555"));
    }

    /** Contacts denied when the start asks: the call screen and the call log show the number, nothing crashes. */
    @Test
    public void withoutContactsPermissionCallsShowTheNumber() {
        PhoneContacts.install();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        PhoneContacts.add(host.app.getContentResolver(), "Kari Nordmann", false, null, "1002");
        // The permission request comes at launch, so the denial must be set before dialPad.
        host.denied.add(Manifest.permission.READ_CONTACTS);
        dialPad();
        String missed = sw.placeCall("1002", "1001", "audio");
        // Without READ_CONTACTS no name can be read, so the call screen shows the number.
        assertEquals("1002", text(frame(), R.id.call_name));
        sw.hangUp(missed);
        assertTrue(until(() -> SIPProvider.callState == CallState.READY, 5000));
        tab(root, 0);
        ListView list = root.findViewById(R.id.call_log_list);
        assertTrue(until(() -> list.getAdapter().getCount() == 1, 5000));
        // The call log's name column shows the number too.
        assertEquals("1002", text(list.getAdapter().getView(0, null, list), R.id.call_log_name));
    }

    /** No network: with call-through configured the call goes through the access number; no INVITE. */
    @Test
    public void withoutNetworkTheCallGoesThroughTheAccessNumber() {
        dialPad();
        ConnectivityManager cm = connectivity();
        // No active network, with Wi-Fi and mobile both disconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        sw.clearLog();
        type("1002");
        click(root, R.id.call);
        // The call goes to call-through as ACTION_CALL and no INVITE is sent.
        assertEquals("tel:+4755500100,1002%23", callThrough().getDataString());
        assertNull(sw.lastRequest("INVITE"));
    }

    /**
     * Stores 1001 / 1234, starts to the tabs, opens the dial pad and waits up to 15 s until both
     * the app and the switch see the registration. The receiver is registered after resetCalls
     * replaced LocalBroadcastManager, so it is on the instance the app now uses.
     */
    private void dialPad() {
        account("1001", "1234");
        root = startToTabs();
        assertNotNull(root);
        pad = tab(root, 2);
        assertTrue(until(() -> SIPProvider.registered && sw.account("1001").isRegistered(), 15000));
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (i.hasExtra("display_status")) statuses.add(i.getStringExtra("display_status"));
            }
        }, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
    }

    /**
     * Dials number, waits up to 10 s for the frame to show connected, and checks that the in-call
     * controls are visible.
     */
    private CallFrameGUIActivity callConnected(String number) {
        type(number);
        click(root, R.id.call);
        CallFrameGUIActivity frame = frame();
        assertNotNull(frame);
        assertTrue(statuses.toString(), until(() -> text(frame, R.id.call_status).equals(frame.getString(R.string.connected)), 10000));
        assertEquals(View.VISIBLE, frame.findViewById(R.id.call_controls).getVisibility());
        return frame;
    }

    /**
     * Ends the current frame's call, waits for READY, then runs 300 ms more so the finishing work
     * is done before the next call.
     */
    private void hangUpAtFrame() {
        CallFrameGUIActivity frame = frame();
        click(frame, R.id.end_call);
        assertTrue(until(() -> SIPProvider.callState == CallState.READY, 5000));
        host.run(300);
    }

    /**
     * The newest CallFrameGUIActivity that is not finishing, or null after 10 s.
     */
    private CallFrameGUIActivity frame() {
        return host.waitFor(() -> {
            CallFrameGUIActivity f = host.last(CallFrameGUIActivity.class);
            return f != null && !f.isFinishing() ? f : null;
        }, 10000);
    }

    /**
     * The newest activity of that class, or null after 10 s.
     */
    private <T extends Activity> T until(Class<T> cls) { return host.waitFor(() -> host.last(cls), 10000); }

    /**
     * waitFor only stops on a non-null value, so false maps to null; the result is true only if
     * the condition held before the timeout.
     */
    private boolean until(BooleanSupplier condition, long ms) { return host.waitFor(() -> condition.getAsBoolean() ? true : null, ms) != null; }

    /**
     * Scans the recorded intents newest first and removes each one it looks at, call or not, so a
     * later call finds only newer intents; returns the first ACTION_CALL, or null after 5 s.
     */
    private Intent callThrough() {
        return host.waitFor(() -> {
            for (int i = host.outsideIntents.size() - 1; i >= 0; i--) {
                Intent in = host.outsideIntents.remove(i);
                if (Intent.ACTION_CALL.equals(in.getAction())) return in;
            }
            return null;
        }, 5000);
    }

    /**
     * Sends ACTION_NEW_OUTGOING_CALL and waits 1.5 s for a dialogue other than the newest one
     * before it; if none opens, returns that earlier one (null if there was none), so callers
     * compare identity to tell whether a dialogue opened.
     */
    private OutgoingCallDialogue nativeCall(String number) {
        OutgoingCallDialogue before = host.last(OutgoingCallDialogue.class);
        host.app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
        OutgoingCallDialogue after = host.waitFor(() -> host.last(OutgoingCallDialogue.class) != before
                ? host.last(OutgoingCallDialogue.class) : null, 1500);
        return after == null ? before : after;
    }

    /**
     * The first posted notification with exactly two actions whose text equals incoming_call;
     * String.valueOf turns a missing text into "null", which never matches.
     */
    private Notification incomingNotification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return host.waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (n.actions != null && n.actions.length == 2
                        && host.app.getString(R.string.incoming_call).equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT)))) return n;
            }
            return null;
        }, 5000);
    }

    /**
     * Fires the action's PendingIntent, then steps so the app handles it.
     */
    private void send(Notification.Action action) throws Exception {
        action.actionIntent.send();
        host.step();
    }

    /**
     * Taps every key first, then steps once.
     */
    private void type(String digits) { for (char c : digits.toCharArray()) key(c).performClick(); host.step(); }

    /**
     * The first view on the keypad whose text contains the character; its parent is the clickable
     * key.
     */
    private View key(char c) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewById(R.id.tableLayout).findViewsWithText(found, String.valueOf(c), View.FIND_VIEWS_WITH_TEXT);
        return (View) found.get(0).getParent();
    }

    /**
     * A long press on the number field opens the edit popup; the button is clicked in the newest
     * popup window.
     */
    private void popupButton(int id) {
        root.findViewById(R.id.number).performLongClick();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        host.step();
    }

    private void click(Activity a, int id) { a.findViewById(id).performClick(); host.step(); }

    private ConnectivityManager connectivity() { return (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE); }

    private android.content.SharedPreferences prefs() { return host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Reads a private field of o through reflection; a missing field or refused access becomes an
     * IllegalStateException.
     */
    private static Object get(Object o, Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a private static field; the null receiver is what makes the set static.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
