package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.dialer.data.db.CallLogDatabase;
import stubs.TopUpServer;

/** Mobile top-up from the More page: history, status check, new top-up, sign-off. */
public class TopUpTest extends AppTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;
    private TopUpServer server;

    /** The phone's address book: one contact. */
    public static class PhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] columns = projection != null ? projection : new String[] {"data1", "display_name"};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals("data1") ? "+4790123456" : columns[i].equals("display_name") ? "Kari Nordmann" : null;
            }
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void freshAccount() throws Exception {
        // singletons of the last test hold its (gone) application
        setStatic(TopUpEngine.class, "instance", null);
        setStatic(CallLogDatabase.class, "instance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        TopUpEngine.progressDialog = null;
        SIPProvider.getStunInfo().reset();
        SIPProvider.registered = SIPProvider.loggedIn = SIPProvider.providerStarted = SIPProvider.registrationPaused = false;
        SIPProvider.lastProvisioningResult = 0;
        DialerService.registrationState = 0;
        DialerService.instance = null;
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        server = standIns.topUp;
        account("1001", "1234");
    }

    @After
    public void stopServices() throws Exception {
        for (android.app.Service s : host.services.values()) {
            SIPProvider provider = s instanceof DialerService ? (SIPProvider) field(s, "sipProvider") : null;
            try { s.onDestroy(); } catch (RuntimeException ignored) { }
            if (provider == null) continue;
            // no request of this test's engine may answer into the next test
            ExecutorService executor = (ExecutorService) field(s, "executor");
            executor.shutdownNow();
            executor.awaitTermination(10, TimeUnit.SECONDS);
            provider.stop();
            Map<?, ?> pending = (Map<?, ?>) field(provider, "pending");
            host.waitFor(pending::isEmpty, 10000);
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void historyListsTopUpsByDateWithNamesAmountsAndStatuses() {
        long now = System.currentTimeMillis();
        db().insert(5001, "+4790123456", "50", 1, now);
        db().insert(5002, "4741000000", "20", 0, now - DAY);
        TopUpLogReportActivity log = openTopUp();
        assertNotNull(host.waitFor(() -> count(log) == 4 && rows(log).get(1).contains("Kari"), 10000));
        List<String> rows = rows(log);
        DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);
        assertEquals(day.format(new Date(now)), rows.get(0));
        assertRow(rows.get(1), "Kari Nordmann", "+4790123456", "Success", "Amount: 50");
        assertEquals(day.format(new Date(now - DAY)), rows.get(2));
        assertRow(rows.get(3), "4741000000", "Unknown", "Failed", "Amount: 20");
        shadowOf(log).clickMenuItem(R.id.reload);
        assertEquals(log.getString(R.string.no_pending_item_in_list), ShadowToast.getTextOfLatestToast());
        assertFalse(server.receivedTypes().contains(270));
    }

    @Test
    public void pendingTopUpIsCheckedOnResumeAndReloadAndItsStatusShows() {
        server.setSettleMillis(600000);
        TopUpLogReportActivity log = openTopUp();
        answerDialog(topUp(log, 0, "50", "4790123456"));
        TopUpLogReportActivity back = host.waitFor(() -> host.last(TopUpLogReportActivity.class) != log
                ? host.last(TopUpLogReportActivity.class) : null, 10000);
        assertNotNull(host.waitFor(() -> server.receivedTypes().contains(270) ? true : null, 10000));
        assertNotNull(host.waitFor(() -> count(back) == 2 ? true : null, 10000));
        assertRow(rows(back).get(1), "Kari Nordmann", "Pending", "Amount: 50");

        server.setSettleMillis(0);
        shadowOf(back).clickMenuItem(R.id.reload);
        assertNotNull(host.waitFor(() -> rows(back).get(1).contains("Success") ? true : null, 10000));
        assertEquals(2, server.receivedTypes().stream().filter(t -> t == 270).count());
        assertEquals(0, db().getPendingIds().length);
    }

    @Test
    public void newTopUpIsQuotedConfirmedStoredAndListed() {
        server.setSettleMillis(0);
        TopUpLogReportActivity log = openTopUp();
        ConfirmTopUpActivity confirm = topUp(log, 0, "50", "4790123456");
        List<String> quote = AppHost.visibleTexts(confirm.getWindow().getDecorView());
        assertTrue(quote.toString(), quote.containsAll(List.of("Operator: Telenor", "Number: 4790123456",
                "Amount: 50", "Cost: 5.50 USD")));
        assertEquals(confirm.getString(R.string.success), answerDialog(confirm));

        assertEquals(1, server.topUps().size());
        assertEquals("4790123456", server.topUps().get(0).number);
        assertEquals("7.00", server.balance("1001"));
        TopUpLogReportActivity back = host.waitFor(() -> host.last(TopUpLogReportActivity.class) != log
                ? host.last(TopUpLogReportActivity.class) : null, 10000);
        assertNotNull(host.waitFor(() -> count(back) == 2 ? true : null, 10000));
        assertRow(rows(back).get(1), "Kari Nordmann", "4790123456", "Success", "Amount: 50");
    }

    @Test
    public void leavingTheLogSignsOffAndDisconnects() {
        db().insert(9999, "4790123456", "50", 2, System.currentTimeMillis());
        TopUpLogReportActivity log = openTopUp();
        assertNotNull(host.waitFor(() -> server.receivedTypes().contains(270) && log.engine.isConnected() ? true : null, 10000));
        log.onBackPressed();
        assertNotNull(host.waitFor(() -> server.receivedTypes().contains(271) && !log.engine.isConnected() ? true : null, 10000));
        assertTrue(log.isFinishing());
    }

    @Test
    public void withoutTheServerStatusCheckAndNewTopUpSayNotConnected() {
        server.stop();
        db().insert(5001, "4790123456", "50", 2, System.currentTimeMillis());
        TopUpLogReportActivity log = openTopUp();
        assertNotNull(host.waitFor(() -> ShadowToast.showedToast(log.getString(R.string.update_failed_alert)) ? true : null, 10000));
        log.findViewById(R.id.new_topup).performClick();
        assertNotNull(host.waitFor(() -> ShadowToast.showedToast(log.getString(R.string.connection_closed_alert)) ? true : null, 10000));
        assertNull(host.last(MobileTopUpActivity.class));
    }

    @Test
    public void invalidInputAndUnmatchedOperatorAreRefusedBeforeAsking() {
        TopUpLogReportActivity log = openTopUp();
        MobileTopUpActivity page = newTopUpPage(log);
        page.amountInput.setText("50");
        page.numberInput.setText("12ab");
        page.findViewById(R.id.send_amount).performClick();
        assertEquals(page.getString(R.string.entered_number_not_valid), page.numberInput.getError().toString());
        page.numberInput.setText("4790123456");
        page.amountInput.setText("900");
        page.findViewById(R.id.send_amount).performClick();
        assertEquals(page.getString(R.string.amount_is_too_high), page.amountInput.getError().toString());

        // Ice is not available: its products never load, so the Telenor list cannot match it
        select(page.operatorSpinner, 2);
        assertNotNull(host.waitFor(() -> ShadowToast.showedToast("Operator not available") ? true : null, 10000));
        page.amountInput.setText("50");
        page.findViewById(R.id.send_amount).performClick();
        assertNotNull(host.waitFor(() -> ShadowToast.showedToast(page.getString(R.string.operator_not_loaded)) ? true : null, 10000));
        host.run(300);
        assertFalse(server.receivedTypes().contains(268));
        assertNull(host.last(ConfirmTopUpActivity.class));
    }

    @Test
    public void refusedTopUpIsShownAndNotStored() {
        TopUpLogReportActivity log = openTopUp();
        ConfirmTopUpActivity confirm = topUp(log, 0, "50", "4741000000");
        assertEquals("4741000000 is not a Telenor number", answerDialog(confirm));
        assertTrue(server.topUps().isEmpty());
        assertEquals("12.50", server.balance("1001"));
        assertEquals(0, db().query().getCount());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private CallLogDatabase db() {
        return CallLogDatabase.getInstance(host.app);
    }

    private TopUpLogReportActivity openTopUp() {
        RootActivity root = startToTabs();
        assertNotNull(root);
        assertNotNull(host.waitFor(() -> SIPProvider.registered && standIns.voipSwitch.account("1001").isRegistered(), 30000));
        tapMoreEntry(root, R.string.menu_topup);
        TopUpLogReportActivity log = host.waitFor(() -> host.last(TopUpLogReportActivity.class), 10000);
        assertNotNull("toast " + ShadowToast.getTextOfLatestToast() + " registered " + SIPProvider.registered
                + " topup " + SIPProvider.getStunInfo().TOPUP, log);
        return log;
    }

    private MobileTopUpActivity newTopUpPage(TopUpLogReportActivity log) {
        log.findViewById(R.id.new_topup).performClick();
        MobileTopUpActivity page = host.waitFor(() -> host.last(MobileTopUpActivity.class), 10000);
        assertNotNull(page);
        select(page.operatorSpinner, 0);
        assertNotNull(host.waitFor(() -> page.amountSpinner.getCount() > 0 ? true : null, 10000));
        return page;
    }

    /** New top-up through both pages; returns the confirm page once the server's answer shows. */
    private ConfirmTopUpActivity topUp(TopUpLogReportActivity log, int product, String amount, String number) {
        MobileTopUpActivity page = newTopUpPage(log);
        page.amountSpinner.setSelection(product);
        page.amountInput.setText(amount);
        page.numberInput.setText(number);
        page.findViewById(R.id.send_amount).performClick();
        ConfirmTopUpActivity confirm = host.waitFor(() -> host.last(ConfirmTopUpActivity.class), 10000);
        assertNotNull(confirm);
        confirm.findViewById(R.id.confirm_topup).performClick();
        assertNotNull(host.waitFor(() -> answer() != null ? true : null, 10000));
        return confirm;
    }

    private static AlertDialog answer() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The answer dialog's message; taps its OK. */
    private String answerDialog(ConfirmTopUpActivity confirm) {
        AlertDialog dialog = answer();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        return message;
    }

    /** Picks a spinner entry as the user does (the selection is reported after layout). */
    private void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        host.step();
    }

    private static int count(TopUpLogReportActivity log) {
        return ((ListView) log.findViewById(R.id.topup_history)).getAdapter().getCount();
    }

    private static List<String> rows(TopUpLogReportActivity log) {
        ListView list = log.findViewById(R.id.topup_history);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(String.join(" | ", AppHost.visibleTexts(adapter.getView(i, null, list))));
        }
        return rows;
    }

    private static void assertRow(String row, String... parts) {
        for (String part : parts) assertTrue(row, row.contains(part));
    }
}
