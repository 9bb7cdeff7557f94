/*
 * Drives the mobile-money screen from the app's start under Robolectric. Each test opens it from
 * the root activity's More page, clicks through the log, input and confirm fragments, and polls
 * the main looper with host.waitFor until the expected fragment, dialog, toast or list row
 * appears. A MoneyGateway server on a local port answers the app's socket requests. Tests steer it
 * through processing delay, completion, per-transfer status and agent balance, then read back the
 * transfers and balances it recorded. Log contents are seeded straight into CallLogDatabase and
 * read back by rendering the log list's adapter into "name | number | status | Amount" strings.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.elvalio.itelmobiledialer.AppTest;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.dialer.data.db.CallLogDatabase;
import dialer.data.local.database.TransactionRecord;
import stubs.MoneyGateway;

/** Mobile money from the program's start: More page (tab 4) -> Mobile money, the gateway a stand-in. */
public class MoneyTransferTest extends AppTest {
    /**
     * Fragment tags that page() looks up; a page counts as shown only while its fragment with this
     * tag is visible.
     */
    private static final String LOG = "MoneyTransferReportFragment";
    private static final String INPUT = "MoneyTransferInputFragment";
    private static final String CONFIRM = "MoneyTransferConfirmFragment";

    /**
     * Replaced when closedGatewayIsReported restarts the server on the same port, so stopGateway
     * stops whichever instance is current.
     */
    private MoneyGateway gateway;
    /**
     * Set by openMoney and reassigned when a test reopens the screen for a second transfer, so
     * helpers always work on the latest activity.
     */
    private MoneyTransferActivity money;

    /** The phone's address book: one contact. */
    public static class PhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection, arguments and sort order and returns a single row each time.
         * The number is stored with spaces, while log rows hold 0722000111 unspaced, yet the tests
         * expect the contact's name on those rows and "Unknown" on every other number.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            // Sized to the projection so any column other than number and display name stays null
            // in the row.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER)) row[i] = "0722 000 111";
                if (projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) row[i] = "Amina Otieno";
            }
            c.addRow(row);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are refused: insert gives no URI and delete and update report zero rows, so the
         * address book stays at its one contact.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs before each test: starts the gateway, hands its address to provisioning, registers the
     * contacts provider, and clears static state so no transfer, load or dialog from an earlier
     * test is still in effect.
     */
    @Before
    public void gatewayAndCleanState() throws Exception {
        gateway = MoneyGateway.start(0);
        // With a 300 ms delay the gateway's answers arrive only after looper time passes, which is
        // why every check below polls with host.waitFor instead of asserting at once.
        gateway.setProcessingDelay(300);
        standIns.provisioning.setMoneyTransferAddress("127.0.0.1", gateway.port());
        // Registering under the contacts authority routes the app's contact lookups to the one-row
        // provider above.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        // singletons of the previous test's application (its activities still receive broadcasts)
        for (Class<?> c : new Class<?>[] {CallLogDatabase.class, LocalBroadcastManager.class}) {
            // The two classes keep their singleton under different field names: "instance" and
            // "mInstance". Nulling them stops getInstance from handing back the object bound to
            // the previous test's application.
            java.lang.reflect.Field f = c.getDeclaredField(c == CallLogDatabase.class ? "instance" : "mInstance");
            f.setAccessible(true);
            // The fields are static, so null is passed as the target object.
            f.set(null, null);
        }
        // These statics live as long as the JVM, so a flag or progress dialog left set by a failed
        // or timed-out test would otherwise block or confuse the next one. The session id is
        // cleared for the same reason.
        MoneyTransferActivity.isTransferring = false;
        MoneyTransferInputFragment.loadingData = false;
        MoneyTransferInputFragment.isAmountRequestPending = false;
        MoneyTransferInputFragment.progressDialog = null;
        TransferConfirmationFragment.progressDialog = null;
        TransactionStatusTracker.progressDialog = null;
        MoneyTransferLogFragment.reloadInProgress = false;
        MobileMoneySocketSender.sessionId = "";
        // Account 1001 with password 1234 is what the confirm steps type, what earlierTransfer
        // sends directly and whose balance gateway.balance checks.
        account("1001", "1234");
    }

    /**
     * Runs after each test. It closes the app's gateway session, stops the server and destroys the
     * services the host started, so nothing keeps running into the next test.
     */
    @After
    public void stopGateway() {
        // Null-checked because a test can end before any session is opened.
        if (MoneyTransferActivity.session != null) MoneyTransferActivity.session.disconnect();
        gateway.stop();
        // Each service is destroyed by hand, and one whose teardown throws is skipped so the
        // remaining services still get destroyed.
        for (android.app.Service service : host.services.values()) {
            try {
                service.onDestroy();
            } catch (RuntimeException e) {
                // already stopped
            }
        }
    }

    /**
     * Seeds three logged transfers with statuses 1, 0 and 2, which the expected rows show as
     * Success, Failed and Pending. Only the number matching the contact gets a name, the others
     * show Unknown, and amounts appear as stored, for example 75.5.
     */
    @Test
    public void logShowsPastTransfersWithNamesAmountsAndStatuses() {
        logged(9001, "0722000111", "250", 1);
        logged(9002, "01712345678", "75.5", 0);
        logged(9003, "0733000222", "40", 2);
        openMoney();
        List<String> want = List.of("Amina Otieno | 0722000111 | Success | Amount: 250",
                "01712345678 | Unknown | Failed | Amount: 75.5", "0733000222 | Unknown | Pending | Amount: 40");
        host.waitFor(() -> logRows().containsAll(want), 10000);
        // The size check after containsAll rules out extra or duplicated rows that containsAll
        // alone would accept.
        assertEquals(want.size(), logRows().size());
        assertTrue(logRows().toString(), logRows().containsAll(want));

        // closed, the screen leaves none of its own receivers with the broadcast manager
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(money);
        // Once the activity is destroyed, every receiver still in the manager's private map must
        // come from a class not nested in MoneyTransferActivity.
        for (Object receiver : receivers().keySet()) assertTrue(receiver.getClass().getEnclosingClass() != MoneyTransferActivity.class);
    }

    /** Back on the confirm page: the input page again with the chosen service, until another country is picked. */
    @Test
    public void backFromConfirmKeepsTheChosenServiceUntilAnotherCountry() {
        // Selects the second service of the default country, then checks that going back from the
        // confirm page restores it and that a country change replaces it.
        openMoney();
        View input = newTransferPage();
        Spinner types = input.findViewById(R.id.transaction_type);
        types.setSelection(1);
        // Lets the spinner's selection listener run before the form is filled and submitted.
        host.step();
        fill(input, "01712345678", "20", "");
        waitPage(CONFIRM).findViewById(R.id.back_button).performClick();
        View again = waitPage(INPUT);
        Spinner service = again.findViewById(R.id.transaction_type);
        // The input page is rebuilt after back, so the selection is polled for rather than read at
        // once.
        assertNotNull(host.waitFor(() -> "Rocket".equals(service.getSelectedItem()), 10000));
        ((Spinner) again.findViewById(R.id.country_name)).setSelection(1); // Kenya, with one service
        // Picking the country at index 1 must switch the service to that country's only one.
        assertNotNull(host.waitFor(() -> "M-Pesa".equals(service.getSelectedItem()), 10000));
    }

    /**
     * Three transfers are sent before the screen opens and logged as pending (status 2). Because
     * setCompleteTransfers(false) stops the gateway finishing them, only setTransferStatus settles
     * each one, and each refresh path (first show, reload button, menu) settles exactly one.
     */
    @Test
    public void pendingTransfersAreCheckedOnFirstShowReloadAndMenu() throws Exception {
        gateway.setCompleteTransfers(false);
        int first = earlierTransfer("0722000111", "20");
        int second = earlierTransfer("01712345678", "30");
        int third = earlierTransfer("01812345678", "40");
        gateway.setTransferStatus(first, MoneyGateway.STATUS_SUCCESS, "done");

        openMoney();
        assertNotNull("checked on first show", waitRow("Amina Otieno | 0722000111 | Success"));
        // Only the first transfer had a final status at first show, so the second must still read
        // Pending.
        assertTrue(logRows().toString(), row("01712345678").contains("Pending"));

        gateway.setTransferStatus(second, MoneyGateway.STATUS_FAILED, "bounced");
        money.findViewById(R.id.reload_pending_transaction).performClick();
        assertNotNull("reload button", waitRow("01712345678 | Unknown | Failed"));

        gateway.setTransferStatus(third, MoneyGateway.STATUS_SUCCESS, "done");
        shadowOf(money).clickMenuItem(R.id.reload);
        assertNotNull("menu reload", waitRow("01812345678 | Unknown | Success"));

        // With nothing left pending, a further reload shows a toast instead of querying.
        shadowOf(money).clickMenuItem(R.id.reload);
        expectToast(money.getString(R.string.no_pending_item_in_list));
    }

    /**
     * Sends a transfer to the country at index 1 with the Business account type, checks the
     * confirm page's figures and the request the gateway received, then checks the logged row and
     * that OK on the result closes the screen.
     */
    @Test
    public void newTransferIsConfirmedSentShownAndLogged() {
        openMoney();
        View input = newTransferPage();
        ((Spinner) input.findViewById(R.id.country_name)).setSelection(1);
        Spinner types = input.findViewById(R.id.transaction_type);
        assertNotNull("Kenya's services", host.waitFor(() -> "M-Pesa".equals(types.getSelectedItem()), 10000));
        Spinner accountTypes = input.findViewById(R.id.account_type);
        accountTypes.setSelection(1);
        host.step();
        assertEquals("Business", accountTypes.getSelectedItem());
        fill(input, "0722000111", "100", "4790012345");

        View confirm = waitPage(CONFIRM);
        assertEquals("Kenya", text(confirm, R.id.country_name));
        assertEquals("M-Pesa", text(confirm, R.id.transaction_type));
        assertEquals("0722000111", text(confirm, R.id.transaction_number));
        assertEquals("100", text(confirm, R.id.amount));
        assertEquals("0.10", text(confirm, R.id.sms_cost));
        assertEquals("102.60", text(confirm, R.id.total_cost));
        password(confirm, "1234");
        // Records when the first transfer's 60 s timeout falls due, so the second transfer below
        // can be idled to exactly that instant.
        long firstTimeout = SystemClock.uptimeMillis() + 60000;

        // Polls for a showing alert whose text starts with "Transferred"; the text must equal the
        // status text the gateway stored for the transfer.
        String result = host.waitFor(() -> alertText() != null && alertText().startsWith("Transferred") ? alertText() : null, 10000);
        MoneyGateway.Transfer sent = gateway.transfers().get(0);
        assertEquals(sent.statusText, result);
        // Shows how the app encoded the request: the typed amount "100" reaches the gateway as
        // 100.0, and the notification number is passed through unchanged.
        assertEquals("254|M-Pesa|Business|0722000111|100.0|4790012345", sent.countryCode + "|" + sent.service + "|"
                + sent.accountType + "|" + sent.accountNumber + "|" + sent.amount + "|" + sent.notificationNumber);
        // The balance is a double, hence the 0.001 tolerance.
        assertEquals(397.40, gateway.balance("1001"), 0.001);
        Cursor log = CallLogDatabase.getInstance(host.app).queryTransactionLog();
        assertTrue(log.moveToFirst());
        // The log row pairs the gateway's transfer id with the number, the amount string "100" and
        // status 1, which the log shows as Success.
        assertEquals(sent.id + "|0722000111|100|1", log.getInt(log.getColumnIndex("transactionid")) + "|"
                + log.getString(log.getColumnIndex("number")) + "|" + log.getString(log.getColumnIndex("amount")) + "|"
                + log.getInt(log.getColumnIndex("status")));
        log.close();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(money.isFinishing());

        // a second transfer still processing when the first one's 60 s timeout falls due keeps its spinner
        gateway.setCompleteTransfers(false);
        // Reopens Mobile money from the root activity that is still running after the first screen
        // finished.
        tapMoreEntry(host.last(RootActivity.class), R.string.menu_mobile_money);
        money = host.last(MoneyTransferActivity.class);
        fill(newTransferPage(), "01712345678", "20", "");
        password(waitPage(CONFIRM), "1234");
        ProgressDialog spinner = TransferConfirmationFragment.progressDialog;
        // The idle time is computed from the current uptime, so the clock lands on the first
        // transfer's due moment however long the second flow took.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(firstTimeout - SystemClock.uptimeMillis()));
        // The second transfer's spinner still showing means the first transfer's timeout did not
        // dismiss it.
        assertTrue(spinner.isShowing());
    }

    /**
     * Each amount that the gateway refuses must raise its own alert and leave the input page open,
     * so the same page is refilled for every case and no transfer is ever recorded.
     */
    @Test
    public void gatewayRefusalsShowTheirMessages() {
        openMoney();
        View input = newTransferPage();
        Object[][] refusals = {{"0.5", R.string.amount_is_too_low}, {"5000", R.string.amount_is_too_high},
                {"0.001", R.string.invalid_amount}, {"600", R.string.low_balance}};
        // Each pair is an amount and the string resource of the alert it must produce.
        for (Object[] r : refusals) {
            fill(input, "01712345678", (String) r[0], "");
            expectAlert(money.getString((Integer) r[1]));
        }
        // An agent balance of 10 is below the 50 sent next, which must give the agent-balance
        // alert.
        gateway.setAgentBalance(10);
        fill(input, "01712345678", "50", "");
        expectAlert(money.getString(R.string.agent_low_balance));

        ((Spinner) input.findViewById(R.id.country_name)).setSelection(2);
        Spinner types = input.findViewById(R.id.transaction_type);
        // The country at index 2 has no agent rate, so a transfer there must be refused with that
        // alert.
        assertNotNull("Ghana's services", host.waitFor(() -> "MTN MoMo".equals(types.getSelectedItem()), 10000));
        fill(input, "0244000111", "20", "");
        expectAlert(money.getString(R.string.agent_rate_not_found));
        assertTrue(page(INPUT) != null && gateway.transfers().isEmpty());
    }

    /**
     * Form checks run in this order: empty account, empty amount, zero amount, and a lone decimal
     * point. Then a wrong password must keep the dialog open with its error text.
     */
    @Test
    public void inputChecksGiveTheirMessages() {
        openMoney();
        View input = newTransferPage();
        fill(input, "", "20", "");
        expectAlert(money.getString(R.string.give_account_number));
        fill(input, "01712345678", "", "");
        expectAlert(money.getString(R.string.give_amount));
        fill(input, "01712345678", "0.00", "");
        expectAlert(money.getString(R.string.zero_amount_alert));
        fill(input, "01712345678", ".", "");
        expectAlert(money.getString(R.string.invalid_amount));

        fill(input, "01712345678", "20", "");
        // 9999 differs from the account's password 1234.
        Dialog dialog = password(waitPage(CONFIRM), "9999");
        assertTrue(dialog.isShowing());
        assertEquals(money.getString(R.string.password_is_not_correct), ((TextView) dialog.findViewById(R.id.error_message_holder)).getText().toString());
        // Runs 500 ms, longer than the gateway's 300 ms delay, so any request sent after the wrong
        // password would already show in the gateway's transfer list.
        host.run(500);
        assertTrue(gateway.transfers().isEmpty());
    }

    /**
     * Opening with the gateway down must show the update-failure toast for the pending row and the
     * connection alert on a new transfer, without leaving the log page.
     */
    @Test
    public void closedGatewayIsReported() {
        logged(9003, "0733000222", "40", 2);
        gateway.stop();
        openMoney();
        expectToast(money.getString(R.string.update_failed_alert));
        money.findViewById(R.id.new_money_transfer).performClick();
        expectAlert(money.getString(R.string.connection_closed_alert));
        assertNotNull(page(LOG));

        // Restarting on the same port keeps the address given to provisioning valid.
        gateway = MoneyGateway.start(gateway.port());
        money.findViewById(R.id.new_money_transfer).performClick();
        View input = newTransferPage();
        gateway.stop();
        // Waits for the session to notice the server is gone, so the submit below meets a closed
        // connection rather than racing the shutdown.
        assertNotNull(host.waitFor(() -> !MoneyTransferActivity.session.isConnected(), 5000));
        fill(input, "01712345678", "20", "");
        expectAlert(money.getString(R.string.connection_closed_alert));
    }

    /**
     * The gateway answers but never completes the transfer, so after the 60 s timeout the app must
     * show the processing alert and return to the log with the transfer pending and the session
     * closed.
     */
    @Test
    public void unansweredTransferTimesOutToTheLogAsPending() {
        gateway.setCompleteTransfers(false);
        openMoney();
        fill(newTransferPage(), "01712345678", "20", "");
        password(waitPage(CONFIRM), "1234");
        // One pending id shows the app logged the gateway's processing answer before the timeout
        // is reached.
        assertNotNull("processing answer", host.waitFor(() -> CallLogDatabase.getInstance(host.app).getPendingTransactionIds().length == 1, 10000));

        // 61 s of looper time carries the clock just past the 60 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        expectAlert(money.getString(R.string.your_transaction_is_processing_check_status_later));
        assertNotNull(waitPage(LOG));
        assertFalse(MoneyTransferActivity.session.isConnected());
        assertNotNull(waitRow("01712345678 | Unknown | Pending"));
    }

    // ---- helpers ----

    /** RootActivity -> tabs -> More page (tab 4) -> "Mobile money"; the log page shows. */
    private void openMoney() {
        // startToTabs brings the root activity up to its tab pages; null means that failed.
        RootActivity root = startToTabs();
        assertNotNull("tabs", root);
        tapMoreEntry(root, R.string.menu_mobile_money);
        // Polls up to 5 s for the activity, then waitPage requires the log page to be visible.
        money = host.waitFor(() -> host.last(MoneyTransferActivity.class), 5000);
        assertNotNull("Mobile money opens", money);
        waitPage(LOG);
    }

    /** The new-transfer button: login, countries, then the input page with its service types. */
    private View newTransferPage() {
        // Waiting for both a filled service spinner and a hidden progress dialog means the login
        // and country loading behind the click have finished.
        money.findViewById(R.id.new_money_transfer).performClick();
        View input = waitPage(INPUT);
        Spinner types = input.findViewById(R.id.transaction_type);
        assertNotNull("service types", host.waitFor(() -> types.getCount() > 0
                && !TransactionStatusTracker.progressDialog.isShowing(), 10000));
        return input;
    }

    /**
     * Sets all three fields, empty strings included so a field left from an earlier case is
     * cleared, then submits. The single host.step only starts the click's work, so callers still
     * wait for its result.
     */
    private void fill(View input, String account, String amount, String notify) {
        ((EditText) input.findViewById(R.id.transaction_number)).setText(account);
        ((EditText) input.findViewById(R.id.amount)).setText(amount);
        ((EditText) input.findViewById(R.id.notification_number)).setText(notify);
        input.findViewById(R.id.submit_button).performClick();
        host.step();
    }

    /** Confirm, then the password dialog's OK with the given password. */
    private Dialog password(View confirm, String password) {
        confirm.findViewById(R.id.confirm_button).performClick();
        // The latest dialog is the password dialog the confirm click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.confirmation_password)).setText(password);
        dialog.findViewById(R.id.ok_button).performClick();
        host.step();
        // Returned so a caller can check that the dialog stayed open and read its error text.
        return dialog;
    }

    private Map<?, ?> receivers() {
        try {
            // The manager's private map of registered receivers, used since it offers no public
            // way to list them.
            java.lang.reflect.Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers");
            f.setAccessible(true);
            return (Map<?, ?>) f.get(LocalBroadcastManager.getInstance(host.app));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Fragment page(String tag) {
        Fragment f = money.getSupportFragmentManager().findFragmentByTag(tag);
        // Yields null for a fragment that exists but is hidden, so waitFor keeps polling until the
        // page is actually shown.
        return f != null && f.isVisible() ? f : null;
    }

    private View waitPage(String tag) {
        Fragment f = host.waitFor(() -> page(tag), 10000);
        assertNotNull(tag, f);
        return f.getView();
    }

    private static String alertText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null for no dialog, a dismissed one, or a ProgressDialog, which is itself an
        // AlertDialog, so spinners are never taken for message alerts.
        return d == null || !d.isShowing() || d instanceof ProgressDialog ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private void expectAlert(String message) {
        host.waitFor(() -> message.equals(alertText()), 10000);
        // Asserting after the wait makes a timeout fail with the alert text actually shown.
        // Pressing OK then dismisses it, so the next expectAlert cannot match this same dialog.
        assertEquals(message, alertText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
    }

    private void expectToast(String message) {
        host.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Toasts are not dismissed, so only the latest toast's text is compared.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A transfer of an earlier session, as the log stored it. */
    private void logged(int id, String number, String amount, int status) {
        // Every seeded record gets the same service label and the current time; the amount is set
        // separately as a string.
        TransactionRecord record = new TransactionRecord(id, number, "bKash AGENT-7001", status, System.currentTimeMillis());
        record.amount = amount;
        CallLogDatabase.getInstance(host.app).addTransaction(record);
    }

    /** A transfer sent in an earlier session that the gateway still processes, logged as pending. */
    private int earlierTransfer(String account, String amount) throws Exception {
        // Talks to the gateway directly, with one request line and one answer line. The transfer
        // id is the fourth '|' field, so an answer "a|b|c|42|…" yields 42.
        try (Socket s = new Socket("127.0.0.1", gateway.port())) {
            // Built with the app's own request builder, for account 1001, so the gateway treats it
            // like a transfer the app sent.
            String request = MobileMoneyRequestBuilder.build("1001", "1234", "earlier", "880", "bKash", "Personal",
                    account, amount, "") + "\n";
            s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            String answer = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            int id = Integer.parseInt(answer.split("\\|")[3]);
            // Logged with status 2, so the screen treats it as pending and checks it.
            logged(id, account, amount, 2);
            return id;
        }
    }

    /** The log page's transfer rows: "name | number | status | Amount: n". */
    private List<String> logRows() {
        List<String> rows = new ArrayList<>();
        Fragment log = page(LOG);
        // A hidden page or missing list gives no rows, which keeps callers' waitFor polling.
        ListView list = log == null ? null : log.getView().findViewById(R.id.money_transfer_history);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Renders each position through the adapter with no recycled view; rows without a
            // pcl_name view are not counted as transfers.
            View row = adapter.getView(i, null, list);
            if (row != null && row.findViewById(R.id.pcl_name) != null) {
                rows.add(text(row, R.id.pcl_name) + " | " + text(row, R.id.pcl_number) + " | "
                        + text(row, R.id.pcl_type) + " | " + text(row, R.id.pcl_duration));
            }
        }
        return rows;
    }

    private String row(String start) {
        // First row starting with the prefix, or an empty string when none matches.
        for (String r : logRows()) if (r.startsWith(start)) return r;
        return "";
    }

    private String waitRow(String start) {
        // Maps "no matching row" to null so waitFor keeps polling until the row appears or 10 s
        // pass.
        return host.waitFor(() -> row(start).isEmpty() ? null : row(start), 10000);
    }
}
