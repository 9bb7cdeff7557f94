/*
 * Drives the recharge report screen and the PIN card recharge screen, both reached from the More
 * page, against the report server and the switch taken from standIns. freshAccount drops the local
 * broadcast singleton, clears the SIPProvider and DialerService statics, then stores account
 * 1001/1234. stopServices destroys each running service and, for the dialer service, stops its
 * executor and provider and waits for the provider's pending map to empty. Tests go through
 * registered(), then openRecharge() and optionally openPinCard(), so each screen opens only once
 * the switch shows the account registered. rows() renders every list row as its visible texts
 * joined by " | ", which assertRow checks by substring.
 */
package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import stubs.ReportServer;

/** Recharge from the More page: the report and the PIN card recharge. */
public class RechargeTest extends AppTest {

    /**
     * The report server, taken from standIns before each test; tests stop it, add records to it
     * and count the requests it received.
     */
    private ReportServer server;

    @Before
    public void freshAccount() throws Exception {
        // the broadcast manager of the last test still holds its activities' receivers
        Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        // Clearing the static makes the next getInstance build a new manager that holds no
        // receiver from earlier activities.
        f.set(null, null);
        // These statics outlive a test's application, so each is reset here and every test starts
        // unregistered, unprovisioned and with no service instance.
        SIPProvider.getStunInfo().reset();
        SIPProvider.registered = SIPProvider.loggedIn = SIPProvider.providerStarted = SIPProvider.registrationPaused = false;
        SIPProvider.lastProvisioningResult = 0;
        DialerService.registrationState = 0;
        DialerService.instance = null;
        server = standIns.report;
        // Default credentials for every test; emptyHistoryShowsNoDataAvailable calls account again
        // with 1002/abcd before any screen opens.
        account("1001", "1234");
    }

    @After
    public void stopServices() throws Exception {
        for (android.app.Service s : host.services.values()) {
            // The provider is read before onDestroy runs, so the stop below reaches the instance
            // this service held; for services other than DialerService it stays null and only
            // onDestroy runs.
            SIPProvider provider = s instanceof DialerService ? (SIPProvider) field(s, "sipProvider") : null;
            // A RuntimeException from one service's onDestroy is swallowed so the remaining
            // services are still torn down.
            try { s.onDestroy(); } catch (RuntimeException ignored) { }
            if (provider == null) continue;
            // no request of this test's engine may answer into the next test
            ExecutorService executor = (ExecutorService) field(s, "executor");
            // shutdownNow interrupts running tasks and drops queued ones, and awaitTermination
            // then waits up to 10 s for them to finish before the provider is stopped.
            executor.shutdownNow();
            executor.awaitTermination(10, TimeUnit.SECONDS);
            provider.stop();
            Map<?, ?> pending = (Map<?, ?>) field(provider, "pending");
            // Waits up to 10 s for the provider's pending map to empty, so no outstanding request
            // is answered after the next test has started.
            host.waitFor(pending::isEmpty, 10000);
        }
    }

    /**
     * getDeclaredField searches only the object's runtime class, not its superclasses, so the name
     * must be declared on that exact class.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void reportListsRechargesNewestFirstUnderDateHeaders() {
        RechargeReportActivity report = openRecharge();
        // The lambda returns null while fewer or more than five rows show, which keeps waitFor
        // polling for up to 10 s.
        assertNotNull(host.waitFor(() -> rows(report).size() == 5 ? true : null, 10000));
        List<String> rows = rows(report);
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Yesterday is the current time minus 86400000 ms (24 h), formatted in the same dd/MM/yyyy
        // pattern as today.
        String yesterday = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 86400000L));
        // Rows 0 and 1 open the TODAY and YESTERDAY groups, row 2 is a second record of yesterday
        // and must carry no header, and row 3 opens a group headed by its own fixed date; row 4 is
        // counted but not checked.
        assertRow(rows.get(0), "TODAY", "Recharge by card 800011:   10.00", "Voucher", "Amount: 10.00 USD", today + " 09.30 AM");
        assertRow(rows.get(1), "YESTERDAY", "Balance from 1002:   5.00", "Balance Transfer", yesterday + " 06.05 PM");
        assertRow(rows.get(2), "Recharge by card 800007:   20.00", "Voucher", yesterday + " 08.40 AM");
        assertFalse(rows.get(2), rows.get(2).contains("YESTERDAY"));
        assertRow(rows.get(3), "20 Nov 2026", "Recharge by card 700123:   15.00", "Voucher", "20/11/2026 02.22 PM");
        assertEquals(View.GONE, report.findViewById(R.id.noDataAvailable).getVisibility());
        // The report server must have received exactly two requests by the time the list is
        // filled.
        assertEquals(2, server.requests().size());
    }

    @Test
    public void emptyHistoryShowsNoDataAvailable() {
        account("1002", "abcd");
        RechargeReportActivity report = openRecharge();
        // With account 1002 the server holds no records, so the screen must make its empty view
        // visible and list no row.
        assertNotNull(host.waitFor(() -> report.findViewById(R.id.noDataAvailable).getVisibility() == View.VISIBLE ? true : null, 10000));
        assertTrue(rows(report).isEmpty());
        // a recharge made since: the screen shown again lists it, without the empty view
        server.addRecord("1002", "today 12:15:00", "Recharge by card 800021", "5.00", "Voucher");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(report);
        assertNotNull(host.waitFor(() -> report.findViewById(R.id.noDataAvailable).getVisibility() == View.GONE ? true : null, 10000));
        assertEquals(1, rows(report).size());
    }

    @Test
    public void serverNotAnsweringGivesTheTimeoutToast() {
        // With the server stopped no answer comes back, so the screen must show its timeout toast
        // within 10 s and leave the empty view hidden.
        server.stop();
        RechargeReportActivity report = openRecharge();
        assertNotNull(host.waitFor(() -> ShadowToast.showedToast("Timeout.Please try again later") ? true : null, 10000));
        assertEquals(View.GONE, report.findViewById(R.id.noDataAvailable).getVisibility());
    }

    @Test
    public void noNetworkGivesItsToastAndAsksNothing() {
        RootActivity root = registered();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each network the connectivity service reports is replaced by a disconnected one of the
        // same type, so the app sees no active connection anywhere.
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(ni.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ni.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        tapMoreEntry(root, R.string.menu_recharge);
        // The report screen still opens; the no-network toast then has to appear within 5 s.
        assertNotNull(host.waitFor(() -> host.last(RechargeReportActivity.class), 10000));
        assertNotNull(host.waitFor(() -> ShadowToast.showedToast("No active internet connection") ? true : null, 5000));
        // Runs 300 ms more so that a request sent late would reach the server before the check
        // that none arrived.
        host.run(300);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void validPinCardBecomesTheAccount() {
        RechargeOptionsActivity options = openPinCard();
        check(options, "1234567890", "4321");
        // A valid card finishes the options screen, and the card's number and password replace the
        // stored username and password.
        assertNotNull(host.waitFor(() -> options.isFinishing() ? true : null, 10000));
        assertNotNull(host.waitFor(() -> ShadowToast.showedToast("Your pin is successfully changed.") ? true : null, 5000));
        assertEquals("1234567890", prefs("username"));
        assertEquals("4321", prefs("password"));
        // the next registration is with the card
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("start_registration", ""));
        // The start_registration broadcast makes the app register again, and the switch must see
        // the card number 1234567890 registered within 10 s.
        assertNotNull(host.waitFor(() -> standIns.voipSwitch.account("1234567890").isRegistered(), 10000));
    }

    @Test
    public void invalidOrEmptyPinCardIsRefused() {
        RechargeOptionsActivity options = openPinCard();
        // Counting the switch's requests first shows that an empty password is refused on the
        // screen without sending anything.
        int asked = standIns.voipSwitch.requests().size();
        check(options, "1234567890", "");
        assertEquals(options.getString(R.string.recharge_voucher_empty), options.statusText.getText().toString());
        assertEquals(asked, standIns.voipSwitch.requests().size());

        // An unknown password 9999 must set the invalid text and show the server's toast, and it
        // must leave the screen open and the stored account 1001/1234 unchanged.
        check(options, "1234567890", "9999");
        assertNotNull(host.waitFor(() -> options.getString(R.string.recharge_voucher_invalid)
                .equals(options.statusText.getText().toString()) ? true : null, 10000));
        assertNotNull(host.waitFor(() -> ShadowToast.showedToast("Pin information is not valid. Please check.") ? true : null, 5000));
        assertFalse(options.isFinishing());
        assertEquals("1001", prefs("username"));
        assertEquals("1234", prefs("password"));
    }

    // ---- helpers ----------------------------------------------------------------------------

    private RootActivity registered() {
        // Waits up to 30 s until SIPProvider.registered is set and the switch also holds the
        // stored username as registered.
        RootActivity root = startToTabs();
        assertNotNull(root);
        assertNotNull(host.waitFor(() -> SIPProvider.registered && standIns.voipSwitch.account(prefs("username")).isRegistered(), 30000));
        return root;
    }

    private RechargeReportActivity openRecharge() {
        tapMoreEntry(registered(), R.string.menu_recharge);
        return host.waitFor(() -> host.last(RechargeReportActivity.class), 10000);
    }

    private RechargeOptionsActivity openPinCard() {
        RechargeReportActivity report = openRecharge();
        // No options screen may exist yet, so the host.last below can only return the one this
        // click opens.
        assertNull(host.last(RechargeOptionsActivity.class));
        report.findViewById(R.id.new_voucher_recharge).performClick();
        return host.waitFor(() -> host.last(RechargeOptionsActivity.class), 10000);
    }

    private void check(RechargeOptionsActivity options, String pin, String password) {
        options.pinInput.setText(pin);
        options.passwordInput.setText(password);
        options.findViewById(R.id.voucher_check).performClick();
        // A single host.step runs what the click posted; callers that expect a server answer wait
        // on it afterwards.
        host.step();
    }

    private String prefs(String key) {
        // Reads the app's MobileDialer preferences, returning null for a key never stored.
        return host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString(key, null);
    }

    private static List<String> rows(RechargeReportActivity report) {
        ListView list = report.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView is called with no recycled view, so each row is inflated afresh and reports
            // its own texts.
            rows.add(String.join(" | ", AppHost.visibleTexts(adapter.getView(i, null, list))));
        }
        return rows;
    }

    private static void assertRow(String row, String... parts) {
        // The whole row is the failure message, so a failed assertion shows which row lacked the
        // part.
        for (String part : parts) assertTrue(row, row.contains(part));
    }
}
