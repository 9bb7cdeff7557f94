/*
 * Tests signup when RootActivity starts with no stored account: PIN signup at operator 87025, the
 * PIN by voice call, SMS signup at operator 87030, the country choice, and refusals and timeouts.
 * startToSignup sets the operator code, launches RootActivity with ACTION_MAIN and waits up to 30
 * s for the signup screen class the test expects. The screens' timers run on Robolectric's main
 * looper clock, which advance moves forward. resetStatics clears three singletons, SIPProvider and
 * DialerService state and the last SMS recorded by the shadow SMS manager; stopApp stops the
 * provider, quits the service's handler looper and joins its thread, steps the host, then empties
 * the broadcast manager's receivers, actions and pending broadcasts.
 */
package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;
import com.hbb20.CountryCodePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import stubs.VoipSwitch;

/**
 * Signup from the program's start with no stored account: by PIN (operator 87025), PIN by voice
 * call, by SMS (operator 87030, signup numbers set) and the country choice, then the error paths.
 */
public class SignupTest extends AppTest {
    /** A Bangladeshi mobile number: the screen's country when the SIM reports none. */
    private static final String NUMBER = "1711234567";
    /**
     * PHONE is NUMBER with 880 prefixed, the username the switch creates and the app stores after
     * a PIN signup.
     */
    private static final String PHONE = "880" + NUMBER;

    /** What earlier tests' app left in statics: broadcasts, singletons with an old context, engine state. */
    @Before
    public void resetStatics() throws Exception {
        for (Class<?> c : new Class<?>[] {LocalBroadcastManager.class, ImageLoader.class, TelephonyInfo.class}) {
            // LocalBroadcastManager keeps its singleton in mInstance, and the other two classes
            // keep theirs in a static named instance.
            field(c, c == LocalBroadcastManager.class ? "mInstance" : "instance").set(null, null);
        }
        SIPProvider.getStunInfo().reset();
        SIPProvider.registered = SIPProvider.loggedIn = SIPProvider.registrationPaused = false;
        SIPProvider.smsSignupEnabled = false;
        SIPProvider.lastProvisioningResult = DialerService.registrationState = 0;
        DialerService.instance = null;
        // Forgets the shadow SMS manager's last message, so lastSms returns null until this test
        // sends one.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * Ends the app's work in flight, so that no answer reaches the next test's main looper: the
     * engine's socket, the service's request thread, then every local receiver.
     */
    @After
    public void stopApp() throws Exception {
        // The service is looked up by class; when the test never started it, only the broadcast
        // cleanup below runs.
        Object service = host.services.get(DialerService.class);
        if (service != null) {
            SIPProvider provider = (SIPProvider) field(DialerService.class, "sipProvider").get(service);
            if (provider != null) provider.stop();
            Looper looper = ((android.os.Handler) field(DialerService.class, "handler").get(service)).getLooper();
            // Quitting the looper and joining its thread for up to 10 s ends the service's request
            // thread before the next test starts.
            looper.quit();
            looper.getThread().join(10000);
        }
        host.step();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        Object receivers = field(LocalBroadcastManager.class, "mReceivers").get(broadcasts);
        // LocalBroadcastManager guards these collections with its mReceivers object, so holding
        // that lock keeps a concurrent register or send from seeing them half-cleared.
        synchronized (receivers) {
            for (String name : new String[] {"mReceivers", "mActions", "mPendingBroadcasts"}) {
                Object o = field(LocalBroadcastManager.class, name).get(broadcasts);
                // mPendingBroadcasts is a list while the other two are maps, hence the two kinds
                // of clear.
                if (o instanceof java.util.Map) ((java.util.Map<?, ?>) o).clear(); else ((java.util.List<?>) o).clear();
            }
        }
    }

    /**
     * Returns the Field itself, so callers read static fields with get(null) and instance fields
     * with get(object).
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void pinSignupVerifiesTheSwitchPinAndRegisters() {
        SignupActivity screen = startToSignup("87025", SignupActivity.class);
        requestPin(screen, NUMBER);

        VoipSwitch.Account account = host.waitFor(() -> registered(PHONE), 20000);
        assertNotNull("the new account registers", account);
        // The switch's signup PIN must become both the account's password there and the password
        // the app stores.
        assertEquals(account.signupPin(), account.password());
        assertEquals(account.signupPin(), prefs().getString("password", ""));
        assertEquals(PHONE, prefs().getString("username", ""));
        // Once the account registers, the signup screen finishes.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noSmsButtonAsksTheSwitchToCallWithThePin() {
        SignupActivity screen = startToSignup("87025", SignupActivity.class);
        requestPin(screen, NUMBER);
        // The no-SMS button shows only after a PIN has been requested, so the test waits for it
        // first.
        assertNotNull(host.waitFor(() -> shown(screen, R.id.nosms), 20000));

        click(screen, R.id.nosms);
        answer(DialogInterface.BUTTON_POSITIVE);
        VoipSwitch.VoiceCall call = host.waitFor(() -> sw().voiceCalls().isEmpty() ? null : sw().voiceCalls().get(0), 20000);
        assertNotNull("the switch calls the phone", call);
        // The switch calls the number with a leading plus and speaks the PIN it issued to that
        // account.
        assertEquals("+" + PHONE, call.phone());
        assertEquals(sw().account(PHONE).signupPin(), call.pin());
    }

    @Test
    public void smsSignupSendsImeiToTheSignupNumberThenRegisters() {
        SignupActivityWithSMS screen = startToSignup("87030", SignupActivityWithSMS.class);
        // a result without a number picked from several lines changes nothing
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent());
        // Without the terms tick, sign up only shows a toast and sends no SMS.
        click(screen, R.id.signup);
        assertEquals(screen.getString(R.string.please_accept_before_signup), ShadowToast.getTextOfLatestToast());
        assertNull("no SMS without the tick", lastSms());

        click(screen, R.id.terms_checkbox);
        click(screen, R.id.signup);
        ShadowSmsManager.TextSmsParams sms = lastSms();
        // The SMS goes to the configured signup number, with IMEI: followed by the device's unique
        // id as its text.
        assertEquals("+4755500999", sms.getDestinationAddress());
        assertEquals("IMEI:" + DialerUtils.getUniqueId(host.app), sms.getText());

        sw().receiveDeviceSms("+4791234567", sms.getText()); // the phone network's part
        // Fifteen seconds on the looper clock let the screen move on to its signup request.
        advance(15000);
        // The account is named after the SMS sender's number without its plus.
        VoipSwitch.Account account = host.waitFor(() -> registered("4791234567"), 20000);
        assertNotNull("the account of the SMS's sender registers", account);
        assertEquals(account.signupPin(), account.password());
        assertTrue(screen.isFinishing());
        // the signup timer stopped when the PIN check began: it offers no resend later
        advance(31000);
        // Advancing 31 s more would reveal the resend button if the timer were still running, so
        // it must stay hidden.
        assertTrue(!shown(screen, R.id.resend));
    }

    @Test
    public void pickedCountryGivesTheNumbersCountryCode() {
        SignupActivity screen = startToSignup("87025", SignupActivity.class);
        CountryCodePicker picker = screen.findViewById(R.id.text_country_code);
        // The click consumer inside the picker opens the country list activity.
        picker.findViewById(R.id.rlClickConsumer).performClick();
        host.step();
        CountrySelectionActivity selection = host.last(CountrySelectionActivity.class);
        assertNotNull("the picker opens the country list", selection);

        ListView list = selection.findViewById(R.id.country_list);
        ListAdapter adapter = list.getAdapter();
        // Linear search for the list position whose country has ISO code NO.
        int norway = 0;
        while (!((Country) adapter.getItem(norway)).isoCode.equals("NO")) norway++;
        list.performItemClick(adapter.getView(norway, null, list), norway, norway);
        assertTrue(selection.isFinishing());
        // The selection's result is handed back to the signup screen by hand, with its request
        // intent, result code and data.
        shadowOf(screen).receiveResult(selection.getIntent(), shadowOf(selection).getResultCode(),
                shadowOf(selection).getResultIntent());
        // Norway's calling code, 47, is then the prefix of the number typed next.
        assertEquals("47", picker.getSelectedCountryCode());

        requestPin(screen, "41234567");
        // The switch must create account 4741234567, the country code followed by the number.
        assertNotNull(host.waitFor(() -> sw().account("4741234567"), 20000));
    }

    @Test
    public void invalidNumberIsRefusedOnTheScreen() {
        SignupActivity screen = startToSignup("87025", SignupActivity.class);
        type(screen, R.id.numberfield, "12345");
        click(screen, R.id.signup);
        // A number of five digits is refused with an alert and no request is sent.
        assertEquals(screen.getString(R.string.entered_number_not_valid),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer clears the number field.
        assertEquals("", ((EditText) screen.findViewById(R.id.numberfield)).getText().toString());
        host.run(500);
        assertNull("nothing reaches the switch", sw().lastRequest("SIGNUP"));
    }

    @Test
    public void refusedPinShowsInvalidPasswordThenAnEmptyPinIsAlerted() {
        SignupActivity screen = startToSignup("87025", SignupActivity.class);
        // Holding the switch's monitor delays its answer until the screen has finished reacting to
        // the request.
        synchronized (sw()) { // the switch is busy: its answer comes after the screen has settled
            requestPin(screen, NUMBER);
        }
        // the PIN expires at the switch after it was handed out, before the app verifies it
        assertTrue(sw().await(() -> sw().account(PHONE) != null, 20000));
        // Removing the account at the switch makes the app's later PIN check fail.
        sw().removeAccount(PHONE);
        // Waits until the last SIGNUP request carries Request 101 and the screen no longer flags a
        // pending PIN request.
        assertNotNull(host.waitFor(() -> {
            VoipSwitch.Request r = sw().lastRequest("SIGNUP");
            return r != null && "101".equals(r.header("Request")) && !screen.pinRequested;
        }, 20000));
        // Two seconds on the looper clock let the refusal reach the screen.
        advance(2000);
        assertEquals(screen.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(screen, R.id.passfield));
        // A refused PIN stores no password and leaves the screen open with the password field
        // shown.
        assertEquals("", prefs().getString("password", ""));
        assertTrue(!screen.isFinishing());

        // The second sign-up button with an empty password field gives the empty-password toast.
        click(screen, R.id.signup2);
        assertEquals(screen.getString(R.string.empty_password_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsSignupWithoutTheSmsAtTheSwitchTimesOut() {
        SignupActivityWithSMS screen = startToSignup("87030", SignupActivityWithSMS.class);
        // Account count before the SMS; a timed-out signup must create no account.
        int accounts = sw().accounts().size();
        click(screen, R.id.terms_checkbox);
        click(screen, R.id.signup);
        assertNotNull(lastSms());
        // After 15 s the screen sends its SIGNUP request; 31 s more let its timer run out.
        advance(15000);
        assertNotNull(host.waitFor(() -> sw().lastRequest("SIGNUP"), 10000));
        advance(31000);
        assertTrue("the screen offers to resend", shown(screen, R.id.resend));
        // On timeout the resend button replaces sign up, and no password is stored.
        assertTrue(!shown(screen, R.id.signup));
        assertEquals(accounts, sw().accounts().size());
        assertEquals("", prefs().getString("password", ""));
    }

    @Test
    public void closedSmsSignupScreenSendsNoRequest() {
        SignupActivityWithSMS screen = startToSignup("87030", SignupActivityWithSMS.class);
        click(screen, R.id.terms_checkbox);
        click(screen, R.id.signup);
        // Destroying the screen after the SMS is sent must cancel its pending timer, so no SIGNUP
        // goes out even after 20 s of looper time and 500 ms more.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        advance(20000);
        host.run(500);
        assertNull(sw().lastRequest("SIGNUP"));
    }

    // ---- helpers ----

    private <T extends Activity> T startToSignup(String opCode, Class<T> screen) {
        // pointAt sets the operator code the app starts with, which decides between the PIN and
        // the SMS signup screen.
        host.pointAt("op_code", opCode);
        host.launch(RootActivity.class, new Intent(Intent.ACTION_MAIN));
        T activity = host.waitFor(() -> host.last(screen), 30000);
        assertNotNull(screen.getSimpleName() + " opens", activity);
        return activity;
    }

    /** Types the number, presses Sign up and confirms the "PIN by SMS" question. */
    private void requestPin(SignupActivity screen, String number) {
        type(screen, R.id.numberfield, number);
        click(screen, R.id.signup);
        // Confirms the PIN-by-SMS question that sign up shows.
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // host.step runs whatever the click posted.
        host.step();
    }

    private void answer(int button) {
        // Fails when no alert dialog has been shown; otherwise it presses the given button on the
        // latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        host.step();
    }

    private static boolean shown(Activity screen, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The app's time runs on Robolectric's clock: its signup timers tick as it moves. */
    private void advance(long millis) {
        // Moves the main looper's clock forward, runs the tasks due in that span, then steps the
        // host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.step();
    }

    private VoipSwitch.Account registered(String user) {
        VoipSwitch.Account a = sw().account(user);
        // Returns null both for an unknown user and for an account not yet registered, so waitFor
        // keeps polling.
        return a != null && a.isRegistered() ? a : null;
    }

    private ShadowSmsManager.TextSmsParams lastSms() {
        // Returns the last SMS recorded by the shadow SMS manager, or null after resetStatics
        // cleared it.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private VoipSwitch sw() {
        return standIns.voipSwitch;
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }
}
