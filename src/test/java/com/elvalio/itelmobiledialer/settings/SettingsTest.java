/*
 * Tests the settings tab, credential prompts, password change, language choice, clear data, the
 * More page and About, running the full app against the switch and the provisioning server from
 * standIns. resetStatics clears the local broadcast singleton, SIPProvider flags and
 * SettingsActivity.opCodeChanged; stopServices stops each dialer service's provider, destroys
 * every service, then polls for up to 4 s until no other live thread has a frame in the app's
 * package. Operator data is changed with op() before the app starts so provisioning serves it.
 * Most tests call startRegistered and then open tab 3 (settings) or tab 4 (More); registeredAs and
 * registerSeen read the switch's request log to check what each REGISTER carried.
 */
package com.elvalio.itelmobiledialer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.dialer.AboutActivity;
import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import stubs.VoipSwitch;

/** The settings tab, credential prompts, password change, language, clear data, More page and About. */
public class SettingsTest extends AppTest {

    @Before
    public void resetStatics() throws Exception {
        // the local broadcast singleton outlives the application, with the last test's receivers
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        // Dropping the singleton makes the next getInstance build a manager without the previous
        // test's receivers.
        lbm.set(null, null);
        SIPProvider.registered = false;
        SIPProvider.providerStarted = false;
        SIPProvider.registrationPaused = false;
        // The operator-code test asserts this flag is false after its dialog's OK, so it must
        // start false in every test.
        SettingsActivity.opCodeChanged = false;
    }

    @After
    public void stopServices() throws Exception {
        // a provider left running would clear SIPProvider.registered during the next test
        Field provider = DialerService.class.getDeclaredField("sipProvider");
        provider.setAccessible(true);
        for (Service s : host.services.values()) {
            // Only DialerService instances have the sipProvider field, so other services give null
            // and are only destroyed.
            Object p = provider.getDeclaringClass().isInstance(s) ? provider.get(s) : null;
            if (p != null) ((SIPProvider) p).stop();
            // A service whose onDestroy throws is logged and skipped, and the loop goes on to the
            // remaining services.
            try { s.onDestroy(); } catch (RuntimeException e) { e.printStackTrace(); }
        }
        // and the app's threads still at work (a restart, a provisioning) would reset SIPProvider's statics
        long end = System.currentTimeMillis() + 4000;
        // A thread counts as busy when it is alive, is not this test thread and has any stack
        // frame whose class is in the app's package; the loop checks every 50 ms.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().entrySet().stream().anyMatch(e ->
                e.getKey() != Thread.currentThread() && e.getKey().isAlive() && java.util.Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("com.elvalio.itelmobiledialer")))) {
            Thread.sleep(50);
        }
    }

    // ---- helpers ----

    private VoipSwitch sw() {
        return standIns.voipSwitch;
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    private RootActivity startRegistered(String user, String password) {
        // Stores the account before the tabs start, so the first registration uses it; fails the
        // test if the tabs or the registration do not come up.
        account(user, password);
        RootActivity root = startToTabs();
        assertNotNull("main tabs", root);
        assertTrue("registered", registeredAs(user, password));
        return root;
    }

    private boolean registeredAs(String user, String password) {
        // Waits up to 20 s for three things together: SIPProvider.registered, the account
        // registered at the switch, and the most recent REGISTER from that user carrying a
        // Password header equal to password. reduce((a, b) -> b) keeps the last matching request,
        // so after a change to 5678 an earlier REGISTER with 1234 no longer counts; with no
        // REGISTER at all orElse gives false.
        return host.waitFor(() -> SIPProvider.registered && sw().account(user).isRegistered() && sw().requests().stream()
                .filter(r -> r.method().equals("REGISTER") && r.from().equals(user)).reduce((a, b) -> b)
                .map(r -> r.header("Password").equals(password)).orElse(false), 20000) != null;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View withText(View view, String text) {
        // Depth-first search that returns the first view, in child order, whose text equals text
        // exactly; returns null when none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void tap(Activity a, String text) {
        View v = withText(a.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        v.performClick();
        // host.step runs whatever the click posted before the caller checks its effects.
        host.step();
    }

    private void save(SettingsActivity s) {
        // Clicks the activity's save options menu item through its shadow, then steps the host.
        shadowOf(s).clickMenuItem(R.id.save);
        host.step();
    }

    private void op(String code, String field, String value) {
        standIns.provisioning.setOperatorField(code, field, value);
    }

    private String stored(String... keys) {
        StringBuilder b = new StringBuilder();
        // The separator is chosen from the builder's length, and a missing key reads as "", so
        // "1001 1234 87025" comes from three stored keys; an empty first value leaves no leading
        // space before the second.
        for (String k : keys) b.append(b.length() == 0 ? "" : " ").append(prefs().getString(k, ""));
        return b.toString();
    }

    /** A REGISTER from 1001 at operator op with that Expires, among the switch's requests from index on. */
    private boolean registerSeen(int from, String op, String expires) {
        List<VoipSwitch.Request> all = sw().requests();
        // Only requests from index from onward are searched; a null op matches any target. Expires
        // "0" is a SIP de-registration, while "60" is what the tests expect of a normal
        // registration.
        return all.subList(from, all.size()).stream().anyMatch(r -> r.method().equals("REGISTER") && r.from().equals("1001")
                && (op == null || r.target().equals(op)) && r.header("Expires").equals(expires));
    }

    private static int currentTab(RootActivity root) {
        return ((TabHost) root.findViewById(android.R.id.tabhost)).getCurrentTab();
    }

    private void ok(Dialog d) {
        ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    private static List<String> dialogTexts(Dialog d) {
        return AppHost.visibleTexts(d.getWindow().getDecorView());
    }

    private File stunFile(String op) {
        // The app's file named STUN_INFO_ plus the operator code, in its private files directory.
        return host.app.getFileStreamPath("STUN_INFO_" + op);
    }

    /** Operator "code" as 87025 with another name; the switch serves it too. */
    private void addOperatorLike87025(String code) {
        // Copies every configuration field of 87025 to the new code before the name is
        // overwritten, then tells the switch to accept registrations for that code too.
        for (Map.Entry<String, String> e : standIns.provisioning.configurationOf("87025").entrySet()) {
            op(code, e.getKey(), e.getValue());
        }
        op(code, "operatorName", "Other Operator");
        sw().addOperator(code);
    }

    // ---- settings save ----

    @Test
    public void settingsSaveStoresAccountAndCallThroughChoicesAndReRegisters() {
        op("87025", "country", "Norway,Sweden");
        op("87025", "accessNumbers", "+4755500100,+4655500200");
        op("87025", "DID_AUTHENTICATION_TYPE", "2");
        // The PIN and pass keys given to pointAt are the same keys stored reads back after the
        // save, where they must then hold 3333 and 4444.
        host.pointAt("PIN", "1111").pointAt("pass", "2222");
        RootActivity root = startRegistered("1001", "1234");
        SettingsActivity s = tab(root, 3);

        type(s, R.id.username, "1002");
        type(s, R.id.password, "abcd");
        type(s, R.id.phone, "+4790067890");
        type(s, R.id.network_id, "7");
        type(s, R.id.pin, "3333");
        type(s, R.id.callThrough_pass, "4444");
        ((Spinner) s.findViewById(R.id.access_number)).setSelection(1);
        ((Spinner) s.findViewById(R.id.language)).setSelection(1);
        // Each click checks one radio button: call-through on Wi-Fi and on mobile data, always ask
        // yes, native integration yes, autostart yes and the Opus codec.
        for (int id : new int[] {R.id.wifi_on_call_through, R.id.g_on_call_through, R.id.always_ask_yes,
                R.id.integrate_native_yes, R.id.auto_start_yes, R.id.codec_opus}) {
            s.findViewById(id).performClick();
        }
        save(s);

        assertEquals("five tab indicators", 5, ((TabHost) root.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        // Index 1 of the access-number spinner is the second number configured above, and language
        // position 1 is stored as nb.
        assertEquals("1002 abcd +4790067890 7 3333 4444 +4655500200 nb",
                stored("username", "password", "phone", "network_id", "PIN", "pass", "access", "language"));
        assertEquals("dial pad again after saving", 2, currentTab(root));
        // The operator code is unchanged, so saving re-registers at the same operator, now with
        // 1002/abcd.
        assertTrue("the unchanged operator code re-registers with the new account", registeredAs("1002", "abcd"));

        // Reopening the tab shows whether settings read back what was stored: text fields, both
        // spinner positions and each radio group's checked button.
        SettingsActivity again = tab(root, 3);
        assertEquals("1002 +4790067890 3333 4444 1 1", text(again, R.id.username) + " " + text(again, R.id.phone) + " "
                + text(again, R.id.pin) + " " + text(again, R.id.callThrough_pass) + " "
                + ((Spinner) again.findViewById(R.id.access_number)).getSelectedItemPosition() + " "
                + ((Spinner) again.findViewById(R.id.language)).getSelectedItemPosition());
        // Each pair is a radio group and the button that must be checked in it after reopening.
        int[][] radios = {{R.id.always_ask, R.id.always_ask_yes}, {R.id.wifi_on, R.id.wifi_on_call_through},
                {R.id.g_on, R.id.g_on_call_through}, {R.id.integrate_native, R.id.integrate_native_yes},
                {R.id.autostart, R.id.auto_start_yes}, {R.id.audio_codec, R.id.codec_opus}};
        for (int[] r : radios) assertEquals(r[1], ((RadioGroup) again.findViewById(r[0])).getCheckedRadioButtonId());
        // With always ask chosen, the Wi-Fi row must be hidden.
        assertEquals("always ask hides the per-network rows", View.GONE, again.findViewById(R.id.wifionbar).getVisibility());
    }

    @Test
    public void changedOperatorCodeUnregistersDropsOldFileReprovisionsAndRestartsOnDialog() {
        addOperatorLike87025("87040");
        RootActivity root = startRegistered("1001", "1234");
        SettingsActivity s = tab(root, 3);
        type(s, R.id.operator_code, "87040");
        save(s);

        // After the save the new code is stored at once and the old operator's STUN_INFO file is
        // already gone; provisioning for 87040 then writes a new file within 20 s.
        assertEquals("87040", prefs().getString("op_code", ""));
        assertFalse("old STUN_INFO file dropped", stunFile("87025").exists());
        assertNotNull("provisioned for the new code", host.waitFor(() ->
                standIns.provisioning.requestedCodes().contains("87040") && stunFile("87040").exists(), 20000));
        // A REGISTER with Expires 0 from the start of the log shows the app de-registered from the
        // old operator.
        assertTrue("unregistered from the old operator", registerSeen(0, null, "0"));

        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog must be showing and contain the operator-changed alert text.
        assertTrue("operator code changed dialog", d != null && d.isShowing()
                && dialogTexts(d).contains(root.getString(R.string.opcode_changed_alert)));
        assertNotNull("the re-provisioned provider registers at the new operator", host.waitFor(() ->
                registerSeen(0, "87040", "60") && sw().account("1001").isRegistered(), 20000));
        host.run(600);   // DialerService drops a restart that follows another within 500 ms
        // Requests from this index on are the ones caused by pressing OK.
        int before = sw().requests().size();
        ok(d);
        // Pressing OK must clear the static flag the save had set.
        assertFalse(SettingsActivity.opCodeChanged);
        // A fresh REGISTER at 87040 after index before shows that OK restarted the provider.
        assertNotNull("OK restarts the provider: it registers again", host.waitFor(() ->
                registerSeen(before, "87040", "60") && sw().account("1001").isRegistered() && SIPProvider.registered, 20000));
    }

    @Test
    public void unknownOperatorCodeAsksForTheCodeAgain() {
        RootActivity root = startRegistered("1001", "1234");
        SettingsActivity s = tab(root, 3);
        type(s, R.id.operator_code, "99999");
        save(s);

        // Scans every shown dialog for one containing the opcode input, since the latest dialog
        // need not be that one; waits up to 20 s.
        Dialog d = host.waitFor(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.isShowing() && shown.findViewById(R.id.opcode) != null) return shown;
            }
            return null;
        }, 20000);
        assertNotNull("operator code dialog after the provisioning server refused 99999", d);
        // The provisioning server must have been asked for 99999 before the prompt appeared.
        assertTrue(standIns.provisioning.requestedCodes().contains("99999"));
        ((EditText) d.findViewById(R.id.opcode)).setText("87025");
        int before = sw().requests().size();
        host.run(600); // past DialerService's 500 ms guard against a second restart
        ok(d);
        // OK stores the code typed in the dialog as op_code.
        assertEquals("87025", prefs().getString("op_code", ""));
        // A STUN_INFO file for 87025 plus a new REGISTER there after index before shows
        // provisioning and registration ran for the code entered.
        assertNotNull("registers at the operator entered", host.waitFor(() -> stunFile("87025").exists()
                && registerSeen(before, "87025", "60") && sw().account("1001").isRegistered() && SIPProvider.registered, 20000));
    }

    @Test
    public void blankUserPasswordOrOperatorCodeIsRefusedWithItsToast() {
        RootActivity root = startRegistered("1001", "1234");
        SettingsActivity s = tab(root, 3);
        // With the log cleared, lastRequest below can only find a REGISTER sent after these saves.
        sw().clearLog();

        // A blank password is refused even though the username changed; the next save has a
        // password but a blank operator code.
        type(s, R.id.password, "");
        type(s, R.id.username, "1002");
        save(s);
        assertEquals(s.getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());

        type(s, R.id.password, "abcd");
        type(s, R.id.operator_code, "");
        save(s);
        assertEquals(s.getString(R.string.blank_operator_code_alert), ShadowToast.getTextOfLatestToast());

        // Neither refused save may have stored anything, and the settings tab stays in front.
        assertEquals("nothing stored", "1001 1234 87025", stored("username", "password", "op_code"));
        assertEquals("still on the settings tab", 3, currentTab(root));
        // Gives a late registration 500 ms to arrive before checking that none was sent.
        host.run(500);
        assertNull("no registration request", sw().lastRequest("REGISTER"));
    }

    // ---- credential prompts ----

    @Test
    public void missingCredentialsOpenSettingsThenTheCredentialDialogAndRegisterOnceSaved() {
        // With auto provisioning off and no stored account, the tabs open settings for the missing
        // credentials.
        op("87025", "AUTO_PROVISION", "false");
        RootActivity root = startToTabs();
        assertNotNull(root);
        SettingsActivity first = host.waitFor(() -> host.last(SettingsActivity.class), 5000);
        assertNotNull("settings opened for the missing credentials (100010)", first);
        // The next activity started for a result from the root must carry request code 100010.
        assertEquals(100010, shadowOf(root).peekNextStartedActivityForResult().requestCode);

        first.onBackPressed();          // leaves without credentials
        host.step();
        // Leaving settings empty must make the root show the empty-credential dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("credential dialog (100011)", d != null && d.isShowing()
                && dialogTexts(d).contains(root.getString(R.string.empty_credential_alert)));
        ok(d);
        // OK on that dialog opens a new settings activity, distinct from the first.
        SettingsActivity second = host.last(SettingsActivity.class);
        assertTrue("yes opens settings", second != null && second != first);

        type(second, R.id.username, "1001");
        type(second, R.id.password, "1234");
        save(second);
        // The result for request 100010 is delivered by hand, since the test saves on the second
        // settings screen and never finishes it.
        shadowOf(root).callOnActivityResult(100010, Activity.RESULT_OK, null);
        assertTrue("registers with the saved credentials", registeredAs("1001", "1234"));
    }

    // ---- password change ----

    @Test
    public void passwordChangeChecksOldStoresNewAndReRegisters() {
        RootActivity root = startRegistered("1001", "1234");
        SettingsActivity s = tab(root, 3);
        tap(s, root.getString(R.string.settings_change_password));
        PasswordChangeDialogue d = host.last(PasswordChangeDialogue.class);
        assertNotNull("the change-password text opens the dialogue", d);

        // The switch accepts the new password only after this, so the re-registration below can
        // succeed.
        sw().setPassword("1001", "5678");   // the operator's side of the change
        type(d, R.id.old_password, "1234");
        type(d, R.id.new_password, "5678");
        // The dialogue's handler is called directly with a null view instead of a button click.
        d.onChangePassword(null);
        host.step();

        // The new password is stored, the dialogue finishes and the next REGISTER carries 5678.
        assertEquals("5678", prefs().getString("password", ""));
        assertTrue(d.isFinishing());
        assertTrue("re-registers with the new password", registeredAs("1001", "5678"));
    }

    @Test
    public void wrongOrBlankOldPasswordGivesAlertAndKeepsPassword() {
        RootActivity root = startRegistered("1001", "1234");
        SettingsActivity s = tab(root, 3);
        tap(s, root.getString(R.string.settings_change_password));
        PasswordChangeDialogue d = host.last(PasswordChangeDialogue.class);

        // A wrong old password and a blank one must each raise the invalid-password toast and
        // clear both fields.
        for (String old : new String[] {"9999", ""}) {
            type(d, R.id.old_password, old);
            type(d, R.id.new_password, "5678");
            d.onChangePassword(null);
            assertEquals(d.getString(R.string.invalid_password_alert), ShadowToast.getTextOfLatestToast());
            assertEquals("fields cleared", "", text(d, R.id.old_password) + text(d, R.id.new_password));
            // Resetting the toast record makes the next iteration's check read only the toast that
            // iteration produced.
            ShadowToast.reset();
        }
        // After both refusals the stored password is unchanged and the dialogue is still open.
        assertEquals("1234", prefs().getString("password", ""));
        assertFalse(d.isFinishing());
    }

    // ---- language ----

    @Test
    public void choosingAnotherLanguageAsksForRestartAndStoredPositionSetsLocale() {
        RootActivity root = startRegistered("1001", "1234");
        SettingsActivity s = tab(root, 3);
        Spinner select = s.findViewById(R.id.language_select);

        // Position 0 equals the stored position, so selecting it must not show the restart dialog.
        select.setSelection(0);
        host.step();
        assertNull("the stored language asks nothing", ShadowAlertDialog.getLatestAlertDialog());

        select.setSelection(1);
        // Choosing another position must bring up the restart dialog within 3 s.
        android.app.AlertDialog d = host.waitFor(ShadowAlertDialog::getLatestAlertDialog, 3000);
        assertNotNull("restart dialog", d);
        assertTrue(dialogTexts(d).contains(s.getString(R.string.restart_required_to_change_language)));
        // OK would store the position and call System.exit(0): cancel instead.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        // Cancel restores the spinner to the stored position and stores nothing.
        assertEquals("cancel puts the spinner back", 0, select.getSelectedItemPosition());
        assertEquals(0, prefs().getInt("language_iso_position", 0));

        // what OK stores before the restart; every screen then uses that locale
        prefs().edit().putInt("language_iso_position", 1).commit();
        tab(root, 4);
        // The More page rebuilt after the change must show the Norwegian text Mer.
        assertTrue("the More page in Norwegian", AppHost.visibleTexts(root.getWindow().getDecorView()).contains("Mer"));
        assertEquals(1, ((Spinner) tab(root, 3).findViewById(R.id.language_select)).getSelectedItemPosition());
    }

    // ---- clear data ----

    @Test
    public void clearDataDropsStunFilesAndProvisionsAfresh() {
        RootActivity root = startRegistered("1001", "1234");
        SettingsActivity s = tab(root, 3);
        // The number of provisioning requests so far; clear data must raise it.
        int asked = standIns.provisioning.requestedCodes().size();
        assertTrue(stunFile("87025").exists());

        shadowOf(s).clickMenuItem(R.id.clearData);
        // The STUN_INFO file is already deleted when the menu click returns.
        assertFalse("STUN_INFO file gone", stunFile("87025").exists());
        assertNotNull("provisions afresh", host.waitFor(() ->
                standIns.provisioning.requestedCodes().size() > asked && stunFile("87025").exists(), 20000));
        assertTrue("registers again", registeredAs("1001", "1234"));
        // After clear data the tabs end on the dial pad, tab 2.
        assertEquals(2, currentTab(root));
    }

    // ---- More page and About ----

    @Test
    public void morePageShowsEnabledEntriesCallsExtensionsAndOpensAbout() {
        // VAS and RATE off make the Services and Rates entries disappear from the More page.
        op("87025", "VAS", "false");
        op("87025", "RATE", "false");
        RootActivity root = startRegistered("1001", "1234");
        MorePageActivity more = tab(root, 4);
        List<String> texts = AppHost.visibleTexts(root.getWindow().getDecorView());
        // retainAll keeps the screen's order, so the assertion checks both which entries show and
        // their order.
        texts.retainAll(List.of("SMS", "Top-up", "Services", "Support", "Voice mail", "Rates", "Recharge", "Mobile money", "About"));
        assertEquals("[SMS, Top-up, Support, Voice mail, Recharge, Mobile money, About]", texts.toString());

        sw().clearLog();
        tap(root, more.getString(R.string.menu_support));
        // Support calls extension *300 and voice mail *200 through the switch.
        called("*300");
        tap(root, more.getString(R.string.menu_voice_mail));
        called("*200");

        tap(root, more.getString(R.string.menu_about));
        AboutActivity about = host.last(AboutActivity.class);
        assertNotNull(about);
        List<String> aboutTexts = AppHost.visibleTexts(about.getWindow().getDecorView());
        // About must show the app name and its version text.
        assertTrue(aboutTexts.toString(), aboutTexts.contains("Mobile Dialer") && aboutTexts.contains("Version 1.0.0"));
    }

    /** The extension was called through the switch, and the call (refused there) is over. */
    private void called(String extension) {
        // Waits up to 10 s for the latest INVITE to target the extension, clears the log for the
        // next call, then waits for the call state to return to READY with no call running.
        assertNotNull(extension + " called", host.waitFor(() -> sw().lastRequest("INVITE") != null
                && sw().lastRequest("INVITE").target().equals(extension), 10000));
        sw().clearLog();
        assertNotNull("call over", host.waitFor(() -> SIPProvider.callState == CallState.READY
                && !SIPProvider.callRunning, 10000));
    }

    @Test
    public void entriesNeedingRegistrationSaySoWhenNotRegistered() {
        account("1001", "wrong");
        RootActivity root = startToTabs();
        assertNotNull(root);
        // A wrong password makes the app send REGISTER with Expires 60; the wait only lets that
        // attempt happen, and its result is not asserted.
        host.waitFor(() -> registerSeen(0, null, "60"), 10000);
        assertFalse(SIPProvider.registered);
        MorePageActivity more = tab(root, 4);
        // The activity count now; tapping entries while unregistered must not raise it.
        int started = host.activities.size();
        sw().clearLog();

        // Each entry that needs registration must show the not-registered toast; the entry's own
        // text is the failure message.
        for (int entry : new int[] {R.string.menu_sms, R.string.menu_topup, R.string.menu_recharge,
                R.string.menu_support, R.string.menu_voice_mail, R.string.menu_rates}) {
            ShadowToast.reset();
            tap(root, more.getString(entry));
            assertEquals(more.getString(entry), more.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());
        }
        // Gives late screens or calls 500 ms before checking that none started.
        host.run(500);
        assertEquals("no screen opened", started, host.activities.size());
        assertNull("no call placed", sw().lastRequest("INVITE"));
    }
}
