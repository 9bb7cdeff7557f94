/*
 * Keeps one gateway session for the whole process. initialize stores the credentials and address,
 * getInstance creates the single instance and sets the device id, and connect must then run off
 * the UI thread to open the socket. A daemon reader thread splits each line on '|', URL-decodes
 * every part and posts it to the main looper, so handleAnswer, the field updates and the
 * broadcasts all run on the main thread. Refusals and parse failures go through refused, which
 * stops the shared static progress dialog and shows a toast. disconnect and the reader's exit
 * share the socket field under the instance lock, and the closing flag tells a deliberate close
 * from a dropped line.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The session with the mobile money gateway (host and port from the provisioning answer). It owns
 * the socket, reads the gateway's answer lines on its own thread, keeps the last answer of each
 * kind in the public fields the pages read, and tells the pages with a broadcast (this app only).
 *
 * Answers, one line each, parts URL-encoded and joined by '|', code "0" = accepted:
 * LOGIN|code|message|sessionId|agentAccount|currencyCode
 * COUNTRIES|code|message|n|{id|name|code} x n
 * SERVICE_TYPES|code|message|currencyLabel|n|{name|k|{accountType} x k} x n
 * AMOUNT|code|message|totalCost|smsCost|confirmationMessage|details
 * TRANSFER|code|message|transactionId|status        (status 1 success, 0 failed, 2 processing)
 * STATUS|code|message|n|{transactionId|status|statusText} x n
 */
public class TransactionStatusTracker {
    /**
     * Shared by all pages; getInstance replaces it only when called with an Activity while no
     * dialog is showing, so a visible spinner is never orphaned.
     */
    public static ProgressDialog progressDialog;
    /**
     * Empty strings until initialize sets them.
     */
    public static String userName = "";
    public static String password = "";
    /**
     * connect refuses to run while host is null or empty or port is zero or below, so initialize
     * must come first.
     */
    private static String host;
    private static int port;
    private static TransactionStatusTracker instance;

    /**
     * Bounds the TCP connect only; reads have no timeout and block until a line arrives or the
     * socket closes.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    /**
     * Null until the first accepted COUNTRIES answer; each accepted answer replaces the whole
     * list.
     */
    public ArrayList<CountryItem> countryList;
    /**
     * Replaced whole by each accepted, non-empty SERVICE_TYPES answer, so bankNames and
     * bankAccountTypes always stay index-aligned.
     */
    public BankList bankList = new BankList();
    /**
     * Stored even when the code is not "0"; readers must check resultCode.
     */
    public TransferInfo amountResponse;
    public TransferInfo transferResponse;
    public Agent agent;
    public Currency currency = new Currency();
    public ArrayList<StatusEntry> transferStatuses = new ArrayList<>();

    private Context context;
    /**
     * Answers and the connection-loss callback are posted here, so they run on the main thread in
     * arrival order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Socket socket;
    /**
     * Set by disconnect and cleared by connect; the reader checks it so that a requested close is
     * not reported as a dropped line.
     */
    private volatile boolean closing;

    /** Service types of the chosen country; bankAccountTypes.get(i) belongs to bankNames.get(i). */
    public static class BankList {
        public ArrayList<String> bankNames = new ArrayList<>();
        public ArrayList<ArrayList<String>> bankAccountTypes = new ArrayList<>();
        public String currencyLabel = "";
    }

    /** The gateway agent that pays out the transfers of this user. */
    public static class Agent {
        public String account = "";
    }

    public static class Currency {
        public String code = "";
    }

    /** One answer to a status check: transaction id, numeric status and the gateway's text. */
    public static class StatusEntry {
        public String transactionId = "";
        public String status = "";
        public String statusText = "";
    }

    private TransactionStatusTracker(Context context) {
        // Only the application context is kept, so the process-wide instance does not hold on to
        // an activity.
        this.context = context.getApplicationContext();
    }

    /** Called by the More page before the money screens open. */
    public static void initialize(String user, String pass, String ip, int gatewayPort) {
        userName = user;
        password = pass;
        host = ip;
        port = gatewayPort;
    }

    public static synchronized TransactionStatusTracker getInstance(Context context) {
        // Created once per process; a null ANDROID_ID becomes an empty device id.
        if (instance == null) {
            instance = new TransactionStatusTracker(context);
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            MobileMoneySocketSender.deviceId = androidId == null ? "" : androidId;
        }
        // Broadcasts go through the current application (a new one under a test host).
        instance.context = context.getApplicationContext();
        // The pages call dismiss()/isShowing() on this dialog before they ever show one.
        if (context instanceof Activity && (progressDialog == null || !progressDialog.isShowing())) {
            progressDialog = new ProgressDialog(context);
        }
        return instance;
    }

    public synchronized boolean isConnected() {
        // disconnect and the reader's exit both null the field, so either makes this false.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public synchronized Socket getSocket() {
        return socket;
    }

    /** Opens the socket (blocking, so off the UI thread) and starts reading answers. */
    public synchronized void connect() {
        // A call while already connected does nothing, so pages may call connect whenever they
        // need the session.
        if (isConnected()) {
            return;
        }
        if (host == null || host.length() == 0 || port <= 0) {
            Log.e("LogMobileMoney", "no gateway address");
            return;
        }
        // The field is set only after a successful connect; on failure it stays null and the new
        // socket is closed.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            s.setTcpNoDelay(true);
        } catch (IOException e) {
            Log.e("LogMobileMoney", "connect failed: " + e.getMessage());
            try {
                s.close();
            } catch (IOException ignored) {
            }
            return;
        }
        socket = s;
        // Cleared so that a later drop of this new socket is reported even after an earlier
        // disconnect.
        closing = false;
        // The reader gets this socket, not the field, so on exit it can tell whether it is still
        // the current one.
        Thread reader = new Thread(() -> readAnswers(s), "MobileMoneyReader");
        reader.setDaemon(true);
        reader.start();
    }

    public void disconnect() {
        Socket s;
        // The field is swapped under the lock, but the close runs outside it; closing makes the
        // reader's exit silent.
        synchronized (this) {
            s = socket;
            socket = null;
            closing = true;
        }
        if (s != null) {
            try {
                // Closing also ends the reader thread, whose blocked readLine then fails or
                // returns null.
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The confirm page stopped waiting for the transfer's answer. The session is closed so a late
     * answer cannot pop up over a later screen; the gateway keeps the outcome and the log's status
     * check fetches it.
     */
    public void onTransactionTimeout() {
        disconnect();
    }

    private void readAnswers(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() > 0) {
                    // The limit -1 keeps trailing empty parts, so "AMOUNT|0|" yields three parts
                    // and positions stay fixed.
                    String[] parts = line.split("\\|", -1);
                    for (int i = 0; i < parts.length; i++) {
                        parts[i] = decode(parts[i]);
                    }
                    // parts is a new array on each pass, so each posted call gets its own copy.
                    mainHandler.post(() -> handleAnswer(parts));
                }
            }
        } catch (IOException e) {
            Log.d("LogMobileMoney", "gateway read ended: " + e.getMessage());
        }
        boolean dropped;
        synchronized (this) {
            // A drop is reported only when this socket is still current and no disconnect asked
            // for the close; a socket replaced by a newer connect ends quietly.
            dropped = socket == s && !closing;
            if (socket == s) {
                socket = null;
            }
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        if (dropped) {
            mainHandler.post(this::onConnectionLost);
        }
    }

    /** The gateway closed the line: stop any waiting spinner and say so. */
    private void onConnectionLost() {
        // The toast shows only when something was waiting (a pending fee query or a visible
        // spinner); both flags are reset either way.
        boolean wasWaiting = MoneyTransferInputFragment.isAmountRequestPending
                || (progressDialog != null && progressDialog.isShowing());
        MoneyTransferInputFragment.isAmountRequestPending = false;
        MoneyTransferInputFragment.loadingData = false;
        if (wasWaiting) {
            dismissProgress();
            Toast.makeText(context, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
        }
    }

    private void handleAnswer(String[] f) {
        // f[0] always exists, because empty lines are skipped and split returns at least one part;
        // later positions may be missing and then read as empty.
        String type = f[0];
        String code = field(f, 1);
        String message = field(f, 2);
        Log.v("LogMobileMoney", "answer " + type + " " + code);
        try {
            switch (type) {
                case "LOGIN":
                    // Any code other than "0" counts as a refusal, including an empty code from a
                    // short line.
                    if (!"0".equals(code)) {
                        MoneyTransferInputFragment.loadingData = false;
                        refused(message);
                        return;
                    }
                    MobileMoneySocketSender.sessionId = field(f, 3);
                    agent = new Agent();
                    agent.account = field(f, 4);
                    currency = new Currency();
                    currency.code = field(f, 5);
                    broadcast("login_success_action");
                    // A login made from the input page (DataLoadTask) was only there to carry the
                    // pending fee query: ask for it again now.
                    if (MoneyTransferInputFragment.loadingData) {
                        broadcast("retry_amount_request_action");
                    }
                    break;
                case "COUNTRIES": {
                    if (!"0".equals(code)) {
                        refused(message);
                        return;
                    }
                    ArrayList<CountryItem> countries = new ArrayList<>();
                    // Each country takes three parts from position 4: with n = 2 they sit at 4-6
                    // and 7-9. A line shorter than n implies gives an empty id, and parseInt
                    // throws.
                    int n = Integer.parseInt(field(f, 3));
                    for (int i = 0, p = 4; i < n; i++, p += 3) {
                        countries.add(new CountryItem(Integer.parseInt(field(f, p)), field(f, p + 1), field(f, p + 2)));
                    }
                    countryList = countries;
                    broadcast("counrty_list_action");
                    break;
                }
                case "SERVICE_TYPES": {
                    if (!"0".equals(code)) {
                        refused(message.length() > 0 ? message : context.getString(R.string.no_service_type_found));
                        return;
                    }
                    BankList list = new BankList();
                    list.currencyLabel = field(f, 3);
                    // Each service is its name, its count k, then k account types, so p moves on
                    // by k + 2; with n = 1 and k = 2, the name is at 5, k at 6 and the types at 7
                    // and 8.
                    int n = Integer.parseInt(field(f, 4));
                    int p = 5;
                    for (int i = 0; i < n; i++) {
                        list.bankNames.add(field(f, p++));
                        int k = Integer.parseInt(field(f, p++));
                        ArrayList<String> accountTypes = new ArrayList<>();
                        for (int j = 0; j < k; j++) {
                            accountTypes.add(field(f, p++));
                        }
                        list.bankAccountTypes.add(accountTypes);
                    }
                    // An accepted answer with no services counts as a refusal and keeps the
                    // previous bankList.
                    if (list.bankNames.isEmpty()) {
                        refused(context.getString(R.string.no_service_type_found));
                        return;
                    }
                    bankList = list;
                    broadcast("bank_list_action");
                    break;
                }
                case "AMOUNT": {
                    // Stored and broadcast whatever the code, with loadingData cleared either way,
                    // so the waiting page gets its answer even on a refusal.
                    TransferInfo info = new TransferInfo();
                    info.resultCode = code;
                    info.message = message;
                    info.totalCost = field(f, 3);
                    info.smsCost = field(f, 4);
                    info.confirmationMessage = field(f, 5);
                    info.details = field(f, 6);
                    amountResponse = info;
                    MoneyTransferInputFragment.loadingData = false;
                    broadcast("amount_action");
                    break;
                }
                case "TRANSFER": {
                    TransferInfo info = new TransferInfo();
                    info.resultCode = code;
                    info.message = message;
                    info.transactionId = field(f, 3);
                    // When the gateway leaves the status out, an accepted transfer counts as
                    // processing ("2") and a refused one as failed ("0").
                    info.status = field(f, 4).length() > 0 ? field(f, 4) : ("0".equals(code) ? "2" : "0");
                    transferResponse = info;
                    broadcast("money_transfer_action");
                    break;
                }
                case "STATUS": {
                    if (!"0".equals(code)) {
                        refused(message);
                        return;
                    }
                    ArrayList<StatusEntry> statuses = new ArrayList<>();
                    int n = Integer.parseInt(field(f, 3));
                    // Same three-part stride as the countries, but nothing is parsed, so short
                    // entries just read as empty.
                    for (int i = 0, p = 4; i < n; i++, p += 3) {
                        StatusEntry entry = new StatusEntry();
                        entry.transactionId = field(f, p);
                        entry.status = field(f, p + 1);
                        entry.statusText = field(f, p + 2);
                        statuses.add(entry);
                    }
                    transferStatuses = statuses;
                    broadcast("check_status_action");
                    break;
                }
                default:
                    // Only logged; a spinner waiting for this answer stays up.
                    Log.w("LogMobileMoney", "unknown answer " + type);
            }
        } catch (NumberFormatException e) {
            // Lists are built locally and assigned only after parsing, so a malformed number
            // leaves the earlier data untouched.
            Log.e("LogMobileMoney", "malformed answer " + type + ": " + e.getMessage());
            refused(context.getString(R.string.unknown_error));
        }
    }

    /** A refused request has no page waiting for it: stop the spinner and show the reason. */
    private void refused(String message) {
        dismissProgress();
        // An empty message falls back to the generic unknown-error text.
        Toast.makeText(context, message.length() > 0 ? message : context.getString(R.string.unknown_error),
                Toast.LENGTH_LONG).show();
    }

    private static void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static String field(String[] parts, int index) {
        // Positions past the end read as "", so a short answer never throws
        // ArrayIndexOutOfBoundsException.
        return index < parts.length ? parts[index] : "";
    }

    private static String decode(String part) {
        try {
            return URLDecoder.decode(part, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed percent escape makes URLDecoder throw IllegalArgumentException; the raw
            // part is then kept as is.
            return part;
        }
    }
}
