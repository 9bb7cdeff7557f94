/*
 * Drives the dialer's start-up end to end under Robolectric. Credentials and preference overrides
 * go through the inherited host, then RootActivity or SplashScreen is launched. Assertions check
 * both the UI and what the in-process switch and provisioning server recorded. Waits use
 * host.waitFor: its lambdas return null to keep waiting and any non-null value once the condition
 * holds, so assertNotNull fails when the time runs out. The @Before method clears static
 * singletons and SIPProvider's static flags so each test starts unprovisioned and unregistered,
 * and @After stops the SIP provider so it does not carry into the next test.
 */
package com.elvalio.itelmobiledialer.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreen;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import stubs.VoipSwitch;

/** Provisioning and registration from RootActivity (or SplashScreen) against the stand-ins. */
public class EngineTest extends AppTest {

    /**
     * The switch from the shared fixtures; tests read its request log and account state rather
     * than trusting the app's own view of registration.
     */
    private VoipSwitch sw;

    @Before
    public void resetEngine() throws Exception {
        sw = standIns.voipSwitch;
        // Nulling the cached LocalBroadcastManager and ImageLoader instances makes the next
        // getInstance build fresh ones on this test's application, so receivers and icons from a
        // previous test are not reused.
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
        field(ImageLoader.class, "instance").set(null, null);
        // SIPProvider and DialerService keep registration, balance and provisioning state in
        // statics; without this reset a test could start already registered or with an earlier
        // balance.
        SIPProvider.getStunInfo().reset();
        SIPProvider.registered = SIPProvider.loggedIn = SIPProvider.registrationPaused = SIPProvider.loginRefused = false;
        SIPProvider.balance = SIPProvider.balanceAmount = SIPProvider.currency = SIPProvider.balanceCurrency = "";
        SIPProvider.lastProvisioningResult = DialerService.registrationState = 0;
        DialerService.instance = null;
        // Drops alarms scheduled by earlier tests, so getNextScheduledAlarm in the screen-off test
        // sees only its own pause.
        ShadowAlarmManager.reset();
    }

    @After
    public void stopEngine() throws Exception {
        // Some tests never start the service (for example the code-dialog cases), so a missing
        // service or a null sipProvider skips the stop.
        Object service = host.services.get(DialerService.class);
        Object provider = service == null ? null : field(DialerService.class, "sipProvider").get(service);
        if (provider != null) ((SIPProvider) provider).stop();
    }

    /** Start -> provisioning (STUN_INFO file) -> REGISTER -> tabs with operator, status, balance. */
    @Test
    public void startProvisionsRegistersAndShowsTheDialPad() throws Exception {
        // Credentials matching the switch's account 1001; the REGISTER checked below carries this
        // password.
        account("1001", "1234");
        RootActivity root = startToTabs();
        assertNotNull("the tabs show", root);
        // Index 2 is the dial pad tab, which holds the status, info and operator views read here.
        tab(root, 2);
        // Status and balance arrive asynchronously after registration, so both are polled together
        // for up to 15 s.
        assertNotNull(host.waitFor(() -> text(root, R.id.status).equals("Registered")
                && text(root, R.id.info).equals("Balance: 12.50 USD") ? 1 : null, 15000));
        assertEquals("Demo Operator", text(root, R.id.operator));
        assertNotNull(statusImage(root, R.drawable.active));

        // With no op_code override, the code requested is 87025, the same one used in the Op
        // header and the STUN_INFO file name.
        assertEquals("87025", standIns.provisioning.requestedCodes().get(0));
        // Clearing the in-memory StunInfo before loading proves the operator name comes back from
        // the file saved during provisioning, not from memory.
        SIPProvider.getStunInfo().reset();
        assertTrue("STUN_INFO file saved", SIPProvider.loadStunInfo(host.app, "87025", 0));
        assertEquals("Demo Operator", SIPProvider.getStunInfo().operatorName);
        VoipSwitch.Request reg = sw.lastRequest("REGISTER");
        // Joining the three headers into one string lets a single assertion check Expires 60, the
        // password and the operator code together.
        assertEquals("60 1234 87025", reg.header("Expires") + " " + reg.header("Password") + " " + reg.header("Op"));
    }

    /** An unknown code -> "get_operator" -> RootActivity's dialog; empty entry toasts; a code registers. */
    @Test
    public void unknownOperatorCodeIsAskedForThenRegisters() {
        // pointAt overrides a preference; 99999 is a code provisioning does not know, which sends
        // the app to the operator-code dialog.
        account("1001", "1234"); host.pointAt("op_code", "99999");
        RootActivity root = host.launch(RootActivity.class, new Intent(Intent.ACTION_MAIN));
        // The dialog only appears after the provisioning round trip, so the latest dialog is
        // polled until it is the AppCompat kind.
        AlertDialog dialog = host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null, 15000);
        assertNotNull("operator code dialog", dialog);
        // While the dialog shows, the splash is still up, provisioning was asked for 99999 and
        // nothing has registered yet.
        assertTrue(RootActivity.isSplashShowing);
        assertTrue(standIns.provisioning.requestedCodes().contains("99999"));
        assertNull(sw.lastRequest("REGISTER"));

        // OK with an empty field only toasts; the dialog must stay open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter operator code first.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // Without this wait DialerService would drop the restart that the entered code triggers,
        // since it would fall within 500 ms of the last one.
        waitPastRestartGuard();
        ((EditText) dialog.findViewById(R.id.opcode)).setText("87025");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("87025", prefs().getString("op_code", ""));
        assertNotNull(host.waitFor(() -> RootActivity.isSplashShowing ? null : true, 15000));
        assertTrue(registered(true));
        assertEquals("87025", sw.lastRequest("REGISTER").header("Op"));
    }

    /** SplashScreen: its own code dialog saves the code, opens RootActivity, and the app registers. */
    @Test
    public void splashScreenCodeDialogSavesTheCodeAndRegisters() {
        account("1001", "1234"); host.pointAt("op_code", "99999");
        host.launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
        // SplashScreen builds a framework AlertDialog, not the AppCompat one, so ShadowAlertDialog
        // is the lookup that finds it.
        android.app.AlertDialog dialog = host.waitFor(ShadowAlertDialog::getLatestAlertDialog, 15000);
        assertNotNull("SplashScreen's operator code dialog", dialog);

        waitPastRestartGuard();
        // The code field is found by searching the dialog's view tree for the first EditText.
        edit(dialog.getWindow().getDecorView()).setText("87025");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One step gives the click's follow-up work a turn before the preference and the new
        // RootActivity are checked.
        host.step();
        assertEquals("87025", prefs().getString("op_code", ""));
        assertNotNull("RootActivity opened", host.last(RootActivity.class));
        assertTrue(registered(true));
        assertNotNull(host.waitFor(() -> RootActivity.isSplashShowing ? null : true, 15000));
    }

    /** Wrong password -> 403 -> "Invalid login" and DialogActivity with the switch's reason; no refresh. */
    @Test
    public void wrongCredentialsShowTheServersReason() {
        // A 5 s refresh interval means the 7 s run below would contain at least one refresh
        // REGISTER if the refusal did not stop it.
        standIns.provisioning.setOperatorField("87025", "registerInterval", "5");
        // 1001 with a password the switch rejects, which it answers with 403.
        account("1001", "wrong");
        RootActivity root = startToTabs();
        assertNotNull(root);
        DialogActivity dialog = host.waitFor(() -> host.last(DialogActivity.class), 15000);
        assertNotNull("registration error dialog", dialog);
        assertEquals(DialogActivity.DialogType.SIP_REGISTRATION_ERROR_MSG, dialog.getIntent().getSerializableExtra("KEY_DIALOG_TYPE"));
        assertEquals("Wrong user name or password", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertFalse(sw.account("1001").isRegistered());

        // the refusal stops the 5 s refresh; the dial pad opened after it shows the refusal
        int registers = count("REGISTER");
        host.run(7000);
        // Equal counts before and after the run mean no REGISTER went out during it.
        assertEquals(registers, count("REGISTER"));
        tab(root, 2);
        assertEquals("Invalid login", text(root, R.id.status));
        assertNotNull(statusImage(root, R.drawable.inactive));
        // a corrected password and start_registration register again
        prefs().edit().putString("password", "1234").commit();
        command("start_registration");
        assertTrue(registered(true));
    }

    /** send_unregister, send_register, GET_REGISTRATION_STATUS, restart_sip_provider, pauseRegistrationAndSendStunRequest. */
    @Test
    public void registrationCommands() {
        standIns.provisioning.setOperatorField("87025", "registerInterval", "600"); // no refresh in between
        RootActivity root = registeredDialPad();
        // send_unregister makes the app REGISTER with Expires 0, which the switch treats as
        // removing the binding.
        command("send_unregister");
        assertTrue(registered(false));
        assertEquals("0", sw.lastRequest("REGISTER").header("Expires"));
        assertNotNull(host.waitFor(() -> text(root, R.id.status).equals("Unregistered") ? 1 : null, 5000));

        command("send_register");
        assertTrue(registered(true));
        assertEquals("60", sw.lastRequest("REGISTER").header("Expires"));
        ((TextView) root.findViewById(R.id.info)).setText("");
        ((TextView) root.findViewById(R.id.status)).setText("");
        // Blanking both views first proves GET_REGISTRATION_STATUS itself republishes status and
        // balance, rather than the old texts lingering.
        command("GET_REGISTRATION_STATUS");
        assertNotNull(host.waitFor(() -> text(root, R.id.status).equals("Registered")
                && text(root, R.id.info).equals("Balance: 12.50 USD") ? 1 : null, 5000));

        // Clearing the log before each command means lastRequest and the waits can only match
        // requests that command caused.
        sw.clearLog();
        waitPastRestartGuard();
        command("restart_sip_provider");
        assertNotNull(host.waitFor(() -> sw.lastRequest("REGISTER"), 10000));

        sw.clearLog();
        // pauseRegistrationAndSendStunRequest must provision exactly once more, so the request
        // count before it is kept.
        int asked = standIns.provisioning.requestedCodes().size();
        waitPastRestartGuard();
        command("pauseRegistrationAndSendStunRequest");
        assertNotNull("unregister, then register", host.waitFor(() -> {
            java.util.List<String> expires = sw.requests().stream().filter(r -> r.method().equals("REGISTER"))
                    .map(r -> r.header("Expires")).collect(java.util.stream.Collectors.toList());
            // Expires values are scanned in send order: an Expires 0 followed later by a 60 shows
            // unregister then re-register; for example [60, 0, 60] passes, while [60, 0] fails
            // because no 60 follows the 0.
            int off = expires.indexOf("0");
            return off >= 0 && expires.subList(off, expires.size()).contains("60") && sw.account("1001").isRegistered() ? 1 : null;
        }, 15000));
        assertEquals(asked + 1, standIns.provisioning.requestedCodes().size());
    }

    /** Screen off arms the 180 s pause, screen on cancels it; the pause unregisters and exits; screen on restarts. */
    @Test
    public void screenOffPausesAndScreenOnResumes() {
        RootActivity root = registeredDialPad();
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // The screen broadcast goes through the application context; the step lets its receiver
        // schedule the pause alarm.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.step();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull("pause armed", alarm);
        // The alarm is set against elapsed realtime, so the remaining delay is trigger time minus
        // now; the window from 175 s to 180 s allows for time spent between scheduling and this
        // read.
        long delay = alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime();
        assertTrue("about 180 s: " + delay, delay > 175000L && delay <= 180000L);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.step();
        assertNull("screen on cancels the pause", shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(sw.account("1001").isRegistered());

        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.step();
        alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm is fired by hand: the intent saved in its PendingIntent is started as a
        // service, as it would be when the alarm came due.
        host.app.startService(shadowOf(alarm.operation).getSavedIntent());
        assertTrue(registered(false));
        assertEquals("0", sw.lastRequest("REGISTER").header("Expires"));
        // After the pause the app finishes RootActivity.
        assertNotNull("the app exits", host.waitFor(() -> root.isFinishing() ? 1 : null, 5000));

        // The screen-on restart must not fall inside DialerService's 500 ms restart guard.
        waitPastRestartGuard();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(registered(true));
    }

    /** got_push registers an unregistered app; the shutdown broadcast unregisters. */
    @Test
    public void pushRegistersAndShutdownUnregisters() {
        registeredDialPad();
        command("send_unregister");
        assertTrue(registered(false));
        // got_push is an extra on a service start intent rather than a GUI broadcast; like
        // command(), the test sends the key with an empty value.
        Intent push = new Intent(host.app, DialerService.class).putExtra("got_push", "");
        host.app.startService(push);
        assertTrue(registered(true));

        // The shutdown action is given as a literal string; its receiver must unregister with
        // Expires 0.
        host.app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        assertTrue(registered(false));
        assertEquals("0", sw.lastRequest("REGISTER").header("Expires"));
    }

    /** A new local address -> provisioning again and a REGISTER from a fresh socket. */
    @Test
    public void networkChangeReprovisionsAndRegistersFromTheNewAddress() {
        registeredDialPad();
        int asked = standIns.provisioning.requestedCodes().size();
        // The address the switch holds for 1001 before the change, compared afterwards.
        java.net.InetSocketAddress before = sw.account("1001").contact();
        // Forcing lastIp to another address makes the connectivity broadcast count as a new local
        // address.
        SIPProvider.lastIp = new com.elvalio.itelmobiledialer.util.ByteArray("10.1.2.3");
        host.app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // All three must hold at once: a new provisioning request, registered again, and a contact
        // address different from before.
        assertNotNull(host.waitFor(() -> standIns.provisioning.requestedCodes().size() > asked
                && sw.account("1001").isRegistered() && !before.equals(sw.account("1001").contact()) ? 1 : null, 15000));
    }

    /** The dial pad loads the operator's icon from the image stand-in; dialogs get it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void operatorIconComesFromTheImageServer() {
        registeredDialPad();
        // The icon request path starts with S, the operator code and an underscore.
        assertNotNull(host.waitFor(() -> standIns.provisioning.iconRequests().stream()
                .anyMatch(p -> p.startsWith("S87025_")) ? 1 : null, 10000));
        // Drawing the icon and sampling its centre compares image content; GraphicsMode NATIVE is
        // needed so drawing into a Bitmap yields real pixels.
        assertNotNull(host.waitFor(() -> centre(icon()) == 0xFF1E88E5 ? 1 : null, 10000));
    }

    /** An operator without customization -> no icon fetched, the bundled icon. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withoutCustomizationTheBundledIconIsUsed() {
        standIns.provisioning.setOperatorField("87025", "enableCustomization", "false");
        registeredDialPad();
        // The bundled icon's centre must differ from the fixed ARGB value the server icon is
        // checked against, or the checks below could not tell the two apart.
        int bundled = centre(host.app.getDrawable(R.drawable.icon));
        assertTrue(bundled != 0xFF1E88E5);
        assertNotNull(host.waitFor(() -> centre(icon()) == bundled ? 1 : null, 10000));
        // An extra second gives a late fetch time to show up before asserting that none was made.
        host.run(1000);
        assertTrue(standIns.provisioning.iconRequests().isEmpty());
        assertEquals(bundled, centre(icon()));
    }

    /** A newer optional dialerVersion: the update dialog with "don't ask again", dismissable. */
    @Test
    public void newerVersionShowsOptionalUpdate() {
        // 1.0.1 is treated as newer than the installed version.
        standIns.provisioning.setOperatorField("87025", "dialerVersion", "1.0.1");
        Dialog dialog = updateDialog();
        assertNotNull("update dialog", dialog);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dont_ask_again_button).getVisibility());
        dialog.findViewById(R.id.dont_ask_again_button).performClick();
        // The preference defaults to true, so false can only come from the click.
        assertFalse(prefs().getBoolean("check_update_automatically", true));
        dialog.findViewById(R.id.dont_update_button).performClick();
        assertFalse(dialog.isShowing());
    }

    /** A mandatory update cannot be dismissed and shows the server's reason. */
    @Test
    public void mandatoryUpdateCannotBeDismissed() {
        standIns.provisioning.setOperatorField("87025", "dialerVersion", "2.0.0");
        standIns.provisioning.setOperatorField("87025", "mandatoryAutoUpdate", "true");
        standIns.provisioning.setOperatorField("87025", "mandatoryUpdateReason", "Too old");
        Dialog dialog = updateDialog();
        assertNotNull("update dialog", dialog);
        assertEquals("Mandatory update available", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Too old", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dont_update_button).getVisibility());
        // Back must not close a mandatory update dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.update_button).performClick();
        host.step();
        assertTrue(dialog.isShowing());
        // Update starts an intent leaving the app, yet the dialog stays; the last such intent
        // carries the APK address from the operator configuration.
        assertEquals("http://127.0.0.1/demo-dialer.apk", host.outsideIntents.get(host.outsideIntents.size() - 1).getDataString());
    }

    // ---------------------------------------------------------------- error paths

    /** No operator code (shorter than 2): no provisioning, no REGISTER, the operator dialog. */
    @Test
    public void tooShortOperatorCodeAsksForOneWithoutProvisioning() {
        // A one-character code fails the two-character minimum, so no provisioning request is made
        // at all.
        account("1001", "1234"); host.pointAt("op_code", "7");
        host.launch(RootActivity.class, new Intent(Intent.ACTION_MAIN));
        assertNotNull(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? 1 : null, 10000));
        assertTrue(standIns.provisioning.requestedCodes().isEmpty());
        assertNull(sw.lastRequest("REGISTER"));
    }

    /** Provisioning server unreachable and no STUN_INFO file: the network dialog, no REGISTER. */
    @Test
    public void unreachableProvisioningWithoutSavedConfigShowsNetworkDialog() {
        // Port 1 on the loopback address has nothing listening, so every provisioning connection
        // fails.
        account("1001", "1234"); host.pointAt("provisioning_server", "127.0.0.1:1");
        host.launch(RootActivity.class, new Intent(Intent.ACTION_MAIN));
        // The 20 s wait leaves time for provisioning to fail before the dialog shows.
        Dialog dialog = host.waitFor(ShadowDialog::getLatestDialog, 20000);
        assertNotNull("network dialog", dialog);
        assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView()).contains("No network"));
        assertTrue(RootActivity.isSplashShowing);
        assertNull(sw.lastRequest("REGISTER"));
    }

    /** Provisioning server unreachable with a saved STUN_INFO file: the saved configuration registers. */
    @Test
    public void unreachableProvisioningUsesTheSavedConfig() throws Exception {
        // Builds key=value lines, one per line, from the configuration the provisioning server
        // holds for 87025, then parses them into a StunInfo.
        StringBuilder answer = new StringBuilder();
        for (Map.Entry<String, String> e : standIns.provisioning.configurationOf("87025").entrySet()) {
            answer.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        // Serialized under the STUN_INFO_87025 name that provisioning saves, so start-up finds it
        // when the server cannot be reached.
        try (ObjectOutputStream out = new ObjectOutputStream(host.app.openFileOutput("STUN_INFO_87025", Context.MODE_PRIVATE))) {
            out.writeObject(StunInfo.parse(answer.toString()));
        }
        account("1001", "1234"); host.pointAt("provisioning_server", "127.0.0.1:1");
        RootActivity root = startToTabs();
        assertNotNull(root);
        assertTrue(registered(true));
        tab(root, 2);
        assertEquals("Demo Operator", text(root, R.id.operator));
    }

    // ---------------------------------------------------------------- helpers

    private RootActivity registeredDialPad() {
        // Shared start for tests that need a registered dial pad; the switch and the status view
        // must both agree before returning.
        account("1001", "1234");
        RootActivity root = startToTabs();
        assertNotNull(root);
        tab(root, 2);
        assertNotNull(host.waitFor(() -> sw.account("1001").isRegistered()
                && text(root, R.id.status).equals("Registered") ? 1 : null, 15000));
        return root;
    }

    private Dialog updateDialog() {
        account("1001", "1234");
        assertNotNull(startToTabs());
        // Other dialogs may show first, so only a showing dialog that has an update_button is
        // returned.
        return host.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.update_button) != null ? d : null;
        }, 5000);
    }

    private void command(String key) {
        // The key is put as an extra with an empty value on the GUI intent action; the step gives
        // the receiver's work a turn.
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, "");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(i);
        host.step();
    }

    /** DialerService drops a restart within 500 ms of the last one (as a user's typing would pass). */
    private void waitPastRestartGuard() {
        // lastRestartTime is private and read by reflection from the running service instance.
        Field last = field(DialerService.class, "lastRestartTime");
        host.waitFor(() -> {
            try {
                // 600 ms clears the 500 ms guard with a margin; with no running instance there is
                // nothing to wait for.
                return DialerService.instance == null || System.currentTimeMillis() - last.getLong(DialerService.instance) > 600 ? 1 : null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 5000);
    }

    /** Waits until the switch holds account 1001 registered (true) or not (false). */
    private boolean registered(boolean state) {
        // Returns false when the 15 s wait runs out, so callers assert the result.
        return host.waitFor(() -> sw.account("1001").isRegistered() == state ? 1 : null, 15000) != null;
    }

    private int count(String method) {
        return (int) sw.requests().stream().filter(r -> r.method().equals(method)).count();
    }

    private android.content.SharedPreferences prefs() {
        // The app's preference file, holding op_code, password and check_update_automatically.
        return host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    private static String text(android.app.Activity a, int id) {
        TextView v = a.findViewById(id);
        // A missing view reads as an empty string, so polling lambdas never throw.
        return v == null ? "" : v.getText().toString();
    }

    private Object statusImage(RootActivity root, int id) {
        Drawable shown = root.findViewById(R.id.registration_status).getBackground();
        // Drawables from one resource share a ConstantState, so comparing them tells which status
        // image is the background; the 1-or-null result suits waitFor and assertNotNull.
        return shown != null && shown.getConstantState() == host.app.getDrawable(id).getConstantState() ? 1 : null;
    }

    private Drawable icon() {
        // ImageLoader's default icon, reached through the singleton that resetEngine clears.
        return ImageLoader.getInstance(host.app).getDefaultIcon();
    }

    private static int centre(Drawable d) {
        if (d == null) return 0;
        // Renders into a 48x48 ARGB bitmap and reads pixel (24, 24); a null drawable gives 0
        // without drawing.
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 48, 48);
        d.draw(new android.graphics.Canvas(b));
        return b.getPixel(24, 24);
    }

    private static EditText edit(View v) {
        // Children are searched depth-first before the view itself is checked, and the first
        // EditText found wins.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            EditText f = edit(((android.view.ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    /** A private field of the app (null object: static). */
    private static Field field(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            // A missing field fails the test at once instead of returning null.
            throw new IllegalStateException(e);
        }
    }
}
