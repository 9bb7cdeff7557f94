/*
 * Keeps one process-wide session with the top-up server. getInstance makes the singleton,
 * initialize stores the account and server, and connect opens the socket, signs in on the calling
 * thread and then hands the stream to a daemon reader thread. Each reply read there goes through
 * dispatch, which first stores its data in volatile fields (balance, operatorList, transaction,
 * pendingItems) and then sends an in-app broadcast, so a screen reads those fields once the
 * broadcast arrives. initialize must run before connect, or connect logs and returns without a
 * session.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import app.dialer.data.db.CallLogDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The session with the top-up server (TCP, framing of {@link TopUpMessage}). {@link #connect} signs
 * in (message 265) and starts a reader that turns the server's replies into engine fields and
 * in-app broadcasts the screens wait for. Requests 267 (operator), 268 (amount), 269 (top-up) and
 * 270 (status check) are written by the listeners; 271 signs off ({@link CryptoUtil#sendSigned}).
 * <p>
 * Reply fields: 776 result (0 = accepted), 778 message; sign-in: 775 session id, 777 account id,
 * 779 balance, 780 currency, repeated 799/800 operator id/name; 267: 799/800 the operator, repeated
 * 803 amount id, 804 label, 805 minimum, 806 maximum, 802 operator id of each amount; 268: 774
 * amount, 783 cost, 780 currency, 779 balance; 269: 781 request id, 782 status, 773 number, 774
 * amount, 779 balance; 270: repeated 781/782 request id/status.
 */
public class TopUpEngine {

    /**
     * Broadcast actions, each limited to this app's package by broadcast(). dispatch sends the
     * first four after a reply of the matching type, and readLoop sends ACTION_CLOSED.
     */
    static final String ACTION_CHECK_STATUS = "com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS";
    static final String ACTION_OPERATOR_LIST = "com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST";
    static final String ACTION_AMOUNT = "com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT";
    static final String ACTION_RESULT = "com.elvalio.itelmobiledialer.topup.TOP_UP_RESULT";
    static final String ACTION_CLOSED = "com.elvalio.itelmobiledialer.topup.TOP_UP_CONNECTION_CLOSED";

    /**
     * Message types. A reply carries the type of its request, and that type picks the case in
     * dispatch.
     */
    static final int SIGN_IN = 265;
    static final int OPERATOR = 267;
    static final int AMOUNT = 268;
    static final int TOP_UP = 269;
    static final int CHECK_STATUS = 270;

    /** Result codes of field 776. */
    static final int RESULT_OK = 0;
    static final int RESULT_BAD_LOGIN = 1;
    static final int RESULT_NOT_SIGNED_IN = 2;
    static final int RESULT_LOW_BALANCE = 3;
    static final int RESULT_AMOUNT_TOO_LOW = 4;
    static final int RESULT_AMOUNT_TOO_HIGH = 5;
    static final int RESULT_OPERATOR_UNAVAILABLE = 6;
    static final int RESULT_BAD_NUMBER = 7;
    /**
     * describe gives this code the unknown-error text. dispatch also uses it as the result when
     * field 776 is missing or not a number.
     */
    static final int RESULT_BAD_REQUEST = 8;

    /**
     * Bounds the TCP connect. SIGN_IN_TIMEOUT_MS bounds the wait for the sign-in reply and is
     * lifted once signed in, so the reader can block for as long as the server stays silent.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int SIGN_IN_TIMEOUT_MS = 15000;

    /** The one progress dialog of the top-up screens; never null once an engine exists. */
    public static ProgressDialog progressDialog;
    /**
     * Filled once by getInstance and used in the sign-in request, both on its own and inside the
     * value passed to CryptoUtil.encrypt, so getInstance must run before connect.
     */
    static String deviceId;
    /** Key shared with the server, made from the account's credentials; never sent. */
    static String secretKey;

    /**
     * Written by initialize and read by connect only while holding the TopUpEngine.class lock, so
     * connect never sees a half-updated set of account and server.
     */
    private static String userName;
    private static String password;
    private static String host;
    private static int port;
    /**
     * Volatile so initialize can read it without taking the getInstance lock.
     */
    private static volatile TopUpEngine instance;

    /**
     * The application context, so the engine, held in a static field, does not keep the caller's
     * activity.
     */
    private final Context context;
    /**
     * Null while disconnected. readLoop compares its own socket with this field to tell a close by
     * the server from a disconnect().
     */
    private volatile Socket socket;
    private volatile boolean signedIn;

    /**
     * Written by connect and by the reader thread, and read by the screens. Lists and the quote
     * are replaced whole rather than changed in place, so a reader never sees one half-built.
     */
    volatile String sessionId;
    volatile String balance = "";
    volatile String currency = "";
    volatile List<PendingItem> pendingItems = new ArrayList<>();
    volatile OperatorList operatorList;
    final Config config = new Config();
    volatile Transaction transaction = new Transaction();

    /** One operator's answer to 267: the operator and its amounts (same index). */
    static class OperatorList {
        /**
         * operators.get(k) owns amountsByOperator.get(k), and operatorList() keeps both lists the
         * same length.
         */
        final List<Operator> operators = new ArrayList<>();
        final List<List<AmountOption>> amountsByOperator = new ArrayList<>();
    }

    /** What the sign-in gave: the account and the operators offered. */
    static class Config {
        volatile String accountId = "";
        volatile List<Operator> operators = Collections.emptyList();
    }

    /** The quote of the last accepted amount (268). */
    static class Transaction {
        String amount = "";
        String cost = "";
        String currency = "";
    }

    /** One top-up's status from a 270 reply. */
    static class PendingItem {
        final String requestId;
        final String status;

        PendingItem(String requestId, String status) {
            this.requestId = requestId;
            this.status = status;
        }
    }

    /** A product of an operator: a fixed amount (minimum = maximum) or a range. */
    static class AmountOption {
        final int id;
        final String label;
        final double minimum;
        final double maximum;

        AmountOption(int id, String label, double minimum, double maximum) {
            this.id = id;
            this.label = label;
            this.minimum = minimum;
            this.maximum = maximum;
        }

        int getId() {
            return id;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private TopUpEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so only one engine is made. deviceId and progressDialog are filled on the first
     * call with the context given then, and later calls leave them as they are.
     */
    public static synchronized TopUpEngine getInstance(Context context) {
        if (instance == null) {
            instance = new TopUpEngine(context);
        }
        if (deviceId == null) {
            deviceId = DialerUtils.getUniqueId(context);
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        return instance;
    }

    /** Account and server of the next session; a session with other ones is ended. */
    public static void initialize(String user, String pass, String serverHost, int serverPort) {
        boolean changed;
        synchronized (TopUpEngine.class) {
            // Compared before the fields are overwritten. On the first call the stored values are
            // null and the port is 0, so any non-null account counts as a change.
            changed = !(eq(user, userName) && eq(pass, password) && eq(serverHost, host) && serverPort == port);
            userName = user;
            password = pass;
            host = serverHost;
            port = serverPort;
            secretKey = CryptoUtil.hash(user + ":" + pass);
        }
        // disconnect is called after the class lock is released, so that lock and the engine's own
        // lock are not held together here.
        TopUpEngine engine = instance;
        if (changed && engine != null) {
            engine.disconnect();
        }
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isConnected() {
        // Read once into a local so a concurrent disconnect that nulls the field cannot cause a
        // null dereference between the checks.
        Socket s = socket;
        return s != null && signedIn && s.isConnected() && !s.isClosed();
    }

    public Socket getSocket() {
        return socket;
    }

    /** Opens the socket and signs in; on failure the engine stays disconnected. */
    public synchronized void connect() {
        // An open, signed-in session is reused. Anything else, such as a socket the server has
        // closed, is torn down before a new one is opened.
        if (isConnected()) {
            return;
        }
        disconnect();
        String serverHost;
        int serverPort;
        String user;
        synchronized (TopUpEngine.class) {
            serverHost = host;
            serverPort = port;
            user = userName;
        }
        // A null host or user, or a port of zero or less, means initialize has not run, and the
        // engine stays disconnected.
        if (serverHost == null || serverPort <= 0 || user == null) {
            Log.e("TopUpEngine", "connect: no top-up server or account");
            return;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(serverHost, serverPort), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(SIGN_IN_TIMEOUT_MS);
            TopUpMessage request = new TopUpMessage(SIGN_IN);
            request.begin();
            request.addString(771, user);
            request.addString(769, deviceId);
            request.addString(770, CryptoUtil.encrypt(user + deviceId + secretKey));
            s.getOutputStream().write(TopUpMessage.encode(request.build()));
            s.getOutputStream().flush();
            InputStream in = s.getInputStream();
            // Read on this thread within the sign-in timeout. A SocketTimeoutException lands in
            // the catch below, which closes the socket.
            TopUpMessage reply = TopUpMessage.read(in);
            // A reply of another type, or one whose 776 is missing (read as -1) or non-zero,
            // counts as refused.
            if (reply == null || reply.type != SIGN_IN || reply.getInt(776, -1) != RESULT_OK) {
                Log.e("TopUpEngine", "sign-in refused: " + (reply == null ? "closed" : reply.getString(778)));
                s.close();
                return;
            }
            sessionId = reply.getString(775);
            config.accountId = value(reply.getString(777));
            // operators() parses ids with Integer.parseInt. A non-numeric id throws
            // NumberFormatException, and the RuntimeException catch turns that into a failed
            // connect.
            config.operators = operators(reply);
            balance = value(reply.getString(779));
            currency = value(reply.getString(780));
            // Every session field is set before socket and signedIn, so isConnected turns true
            // only once they are all in place.
            s.setSoTimeout(0);
            socket = s;
            signedIn = true;
            // The reader gets the same InputStream. TopUpMessage.read wraps it in an unbuffered
            // DataInputStream on each call, so no bytes are held back between reads.
            Thread reader = new Thread(() -> readLoop(s, in), "topup-reader");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | RuntimeException e) {
            Log.e("TopUpEngine", "connect failed: " + e);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public synchronized void disconnect() {
        // signedIn goes false and socket goes null before the close. isConnected then fails at
        // once, and readLoop, no longer matching the field, sends no ACTION_CLOSED. The close also
        // makes the reader's blocked read throw, which ends its loop.
        signedIn = false;
        Socket s = socket;
        socket = null;
        sessionId = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void readLoop(Socket s, InputStream in) {
        try {
            TopUpMessage message;
            // read returns null at a clean end of stream and throws IOException on a bad frame or
            // a closed socket. Either way the loop ends.
            while ((message = TopUpMessage.read(in)) != null) {
                dispatch(message);
            }
        } catch (IOException e) {
            Log.v("TopUpEngine", "reader stopped: " + e);
        }
        // A socket that is still current was closed by the server, not by disconnect().
        if (socket == s) {
            disconnect();
            broadcast(new Intent(ACTION_CLOSED));
        }
    }

    private void dispatch(TopUpMessage reply) {
        // A reply without a readable 776 is treated as RESULT_BAD_REQUEST.
        int result = reply.getInt(776, RESULT_BAD_REQUEST);
        Intent intent;
        switch (reply.type) {
            case OPERATOR:
                // On refusal the previous operatorList stays, but the broadcast still goes out
                // with the result.
                if (result == RESULT_OK) {
                    operatorList = operatorList(reply);
                }
                intent = new Intent(ACTION_OPERATOR_LIST);
                break;
            case AMOUNT:
                if (result == RESULT_OK) {
                    // The quote is built in a new object and then assigned, so a reader of the
                    // volatile field sees either the old quote or the whole new one.
                    Transaction quote = new Transaction();
                    quote.amount = value(reply.getString(774));
                    quote.cost = value(reply.getString(783));
                    quote.currency = value(reply.getString(780));
                    transaction = quote;
                    updateBalance(reply);
                }
                intent = new Intent(ACTION_AMOUNT);
                break;
            case TOP_UP:
                intent = new Intent(ACTION_RESULT);
                int requestId = reply.getInt(781, 0);
                int status = reply.getInt(782, 0);
                // Only an accepted top-up with a positive request id is stored. requestId and
                // status default to 0 when missing, and both are still sent as extras.
                if (result == RESULT_OK && requestId > 0) {
                    CallLogDatabase.getInstance(context).insert(requestId, value(reply.getString(773)),
                            value(reply.getString(774)), status, System.currentTimeMillis());
                    updateBalance(reply);
                }
                intent.putExtra("requestId", requestId);
                intent.putExtra("status", status);
                break;
            case CHECK_STATUS:
                List<String> ids = reply.getStrings(781);
                List<String> statuses = reply.getStrings(782);
                List<PendingItem> items = new ArrayList<>();
                // Ids and statuses pair by index up to the shorter list, so 3 ids and 2 statuses
                // give 2 items. Result 776 is not checked, and the list is replaced on every
                // reply.
                for (int i = 0; i < ids.size() && i < statuses.size(); i++) {
                    items.add(new PendingItem(ids.get(i), statuses.get(i)));
                }
                pendingItems = items;
                intent = new Intent(ACTION_CHECK_STATUS);
                break;
            // An unknown type is only logged and sends no broadcast.
            default:
                Log.v("TopUpEngine", "unhandled reply " + reply.type);
                return;
        }
        // Every handled type gets result and message extras, and message is "" when 778 is
        // missing.
        intent.putExtra("result", result);
        intent.putExtra("message", value(reply.getString(778)));
        broadcast(intent);
    }

    private void updateBalance(TopUpMessage reply) {
        // A reply without 779 keeps the balance held so far.
        if (reply.getString(779) != null) {
            balance = reply.getString(779);
        }
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static List<Operator> operators(TopUpMessage reply) {
        List<String> ids = reply.getStrings(799);
        List<String> names = reply.getStrings(800);
        List<Operator> operators = new ArrayList<>();
        // Ids and names pair by index up to the shorter list, so 3 ids and 2 names give 2
        // operators.
        for (int i = 0; i < ids.size() && i < names.size(); i++) {
            operators.add(new Operator(Integer.parseInt(ids.get(i).trim()), names.get(i)));
        }
        return operators;
    }

    private static OperatorList operatorList(TopUpMessage reply) {
        OperatorList list = new OperatorList();
        list.operators.addAll(operators(reply));
        // One empty amount list per operator, so amountsByOperator.get(k) exists even for an
        // operator with no amounts.
        for (int i = 0; i < list.operators.size(); i++) {
            list.amountsByOperator.add(new ArrayList<>());
        }
        List<String> ids = reply.getStrings(803);
        List<String> labels = reply.getStrings(804);
        List<String> minimums = reply.getStrings(805);
        List<String> maximums = reply.getStrings(806);
        List<String> owners = reply.getStrings(802);
        // The 802 to 806 lists are read at the same index as 803. Each amount goes to every
        // operator whose id equals its owner in 802, and one that matches no operator is dropped.
        // Example: operators with ids 5 and 9, and amounts owned by 9, 5 and 9, give [[amount 1],
        // [amount 0, amount 2]].
        for (int i = 0; i < ids.size(); i++) {
            int owner = Integer.parseInt(owners.get(i).trim());
            for (int k = 0; k < list.operators.size(); k++) {
                if (list.operators.get(k).getId() == owner) {
                    list.amountsByOperator.get(k).add(new AmountOption(Integer.parseInt(ids.get(i).trim()),
                            labels.get(i), Double.parseDouble(minimums.get(i)), Double.parseDouble(maximums.get(i))));
                }
            }
        }
        return list;
    }

    /**
     * Maps a missing field to "", so the string fields it fills are never null.
     */
    private static String value(String s) {
        return s == null ? "" : s;
    }

    /** Text for a refused request: the server's message, else the app's words for the code. */
    static String describe(Context context, int result, String message) {
        // A non-empty server message wins. RESULT_OK, RESULT_BAD_REQUEST and any unknown code all
        // fall to the unknown-error text.
        if (message != null && message.length() > 0) {
            return message;
        }
        switch (result) {
            case RESULT_BAD_LOGIN:
                return context.getString(R.string.invalid_login);
            case RESULT_NOT_SIGNED_IN:
                return context.getString(R.string.not_connected_to_server);
            case RESULT_LOW_BALANCE:
                return context.getString(R.string.low_balance);
            case RESULT_AMOUNT_TOO_LOW:
                return context.getString(R.string.amount_is_too_low);
            case RESULT_AMOUNT_TOO_HIGH:
                return context.getString(R.string.amount_is_too_high);
            case RESULT_OPERATOR_UNAVAILABLE:
                return context.getString(R.string.topup_not_available);
            case RESULT_BAD_NUMBER:
                return context.getString(R.string.entered_number_not_valid);
            default:
                return context.getString(R.string.unknown_error);
        }
    }
}
