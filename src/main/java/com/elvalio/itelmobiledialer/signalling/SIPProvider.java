/*
 * Keeps one operator configuration and one UDP socket to a VoIP switch, and drives everything
 * through that socket. startProvider must run first: it fills the shared StunInfo from a saved
 * STUN_INFO file or from StunTask, copies it into the static addresses, opens the socket with its
 * receiver thread and starts the registrar thread. Requests are text built by build and resent by
 * request until the receiver thread matches an answer by CSeq number through the pending map. The
 * engine carries one call at a time in static callState. Group, message and presence calls are
 * queued on one worker thread, and results reach the screens through DialerService callbacks and
 * the public static fields.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.RegistrationHelper;
import com.elvalio.itelmobiledialer.service.StunTask;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import app.dialer.data.db.CallLogDatabase;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The signalling engine. It provisions through StunTask, then speaks a SIP-style text protocol
 * (a request or status line, "Header: value" lines, a blank line, the body; one message per
 * datagram) over one UDP socket with the VoIP switch (registration and balance, rates, calls
 * between accounts, DTMF, messages and groups, presence, signup, PIN cards) and carries
 * SmsSender's binary SMS packets on the same socket. Results go to DialerService's
 * callbacks.
 */
public class SIPProvider {
    private static final String TAG = "SIPProvider";
    private static final String VERSION = "1.0";

    // engine-wide state read by the screens
    public static volatile ByteArray lastIp = new ByteArray(0);
    /**
     * Copied from the configuration by applyConfig.
     */
    public static volatile boolean reconnectOnIpChange;
    /**
     * Set true only by a 200 answer to a REGISTER with Expires above 0. Calls, outgoing messages,
     * contact subscriptions and RegistrationWaitThread's 15 s wait all test it.
     */
    public static volatile boolean registered;
    /**
     * Raised when the switch gives a REGISTER any final answer other than 200. Cleared when the
     * next registration attempt starts while unregistered.
     */
    public static volatile boolean loginRefused;
    public static volatile boolean loggedIn;
    /**
     * True from the moment an outgoing or incoming INVITE starts a call until finishCall.
     */
    public static volatile boolean callRunning;
    public static volatile boolean signallingDomainMx;
    public static volatile boolean rateEnabled;
    public static volatile boolean providerStarted;
    public static volatile boolean registrationPaused;
    public static volatile boolean signupByUserSms;
    public static volatile boolean smsSignupEnabled;
    /**
     * Static, so only one call can exist across the whole engine. READY is the only state in which
     * callOverIp starts a call and onIncomingInvite accepts a new one.
     */
    public static volatile CallState callState = CallState.READY;
    /**
     * setBalance writes the same amount and currency into both pairs. A refused registration
     * empties all four fields.
     */
    public static volatile String balanceAmount = "";
    public static volatile String balanceCurrency = "";
    public static volatile String balance = "";
    public static volatile String currency = "";
    public static volatile String rateSuffix = "";
    /**
     * Built from the configuration's switch IP and port. While it is null, request returns null
     * and no request is sent.
     */
    public static volatile InetSocketAddress switchAddress;
    public static volatile InetSocketAddress serverAddress;
    /**
     * Always set to the same value as switchAddress by applyConfig.
     */
    public static volatile InetSocketAddress signallingServerAddress;
    /** Last StunTask outcome: registration state, StunTask.RESULT_FAILED or RESULT_UNKNOWN_OPERATOR. */
    public static volatile int lastProvisioningResult;

    /**
     * The single configuration object. Loading and provisioning copy into it with copyFrom rather
     * than replacing it, so getStunInfo callers keep a live reference.
     */
    private static final StunInfo stunInfo = new StunInfo();

    // instance state
    public final DialerService dialerService;
    /**
     * The CallLogDatabase singleton for this service.
     */
    public final CallLogDatabase smsLog;
    /**
     * Each credential field is replaced as a whole by loadCredentials and never changed in place.
     * build and respond read them on other threads.
     */
    public volatile ByteArray operatorCode = new ByteArray(0);
    public volatile ByteArray username = new ByteArray(0);
    public volatile ByteArray password = new ByteArray(0);
    public volatile ByteArray callerId = new ByteArray(0);
    /**
     * Closed and set to null by stop and onNetworkChanged. Each socket's receiver thread runs only
     * while that socket object stays open.
     */
    public volatile DatagramSocket signallingSocket;
    /**
     * Counts the StunTask runs made by startProvider. Nothing in the engine resets it.
     */
    public int stunAttempts;
    /**
     * 1 asks for video in an outgoing INVITE's Media header. An incoming INVITE overwrites it from
     * its own Media header.
     */
    public int pendingCallMode;
    /**
     * While true, every new incoming INVITE is answered 486. finishCall clears it.
     */
    public boolean onGsmCall;
    public final AudioRouter audioRouter = new AudioRouter();
    public final CallAudio callAudio = new CallAudio();

    /**
     * Receives every datagram whose first byte is 0x04 in receiveLoop.
     */
    private final SmsSender smsSender;
    /**
     * Starts at 1 and gives each request and each outgoing INVITE its own CSeq number. That number
     * is also the key into pending.
     */
    private final AtomicInteger cseq = new AtomicInteger(1);
    /**
     * The receiver thread finds the waiting request here by the CSeq number of each answer.
     * request removes its entry when it returns.
     */
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<Integer, Pending>();
    /** Runs the requests that DialerService hands over on the main thread: they wait for the switch. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps "Call-ID/CSeq" of each received request to the time it was first seen, so a
     * retransmitted request is acted on only once.
     */
    private final Map<String, Long> handledRequests = new ConcurrentHashMap<String, Long>();
    /**
     * Lets only one REGISTER transaction run at a time, whether it comes from the registrar,
     * finishCall's balance refresh, RegistrationWaitThread or setRegistrationEnabled.
     */
    private final Object registerLock = new Object();
    /**
     * The registrar sleeps on this monitor between registrations. wakeRegistrar notifies it to
     * register early.
     */
    private final Object registrarWait = new Object();
    /**
     * Set by startProvider and cleared by stop or a failed start. registrarLoop ends once it turns
     * false.
     */
    private volatile boolean active;
    /**
     * While true, the registrar thread keeps running but skips REGISTER.
     */
    private volatile boolean paused;
    /**
     * Cleared by an explicit unregister or a refused login, so the refresh stops. start,
     * resumeRegistration and a successful registration set it again.
     */
    private volatile boolean registrationEnabled = true;
    /**
     * The current registrar thread. Each loop also ends as soon as this field no longer points to
     * it.
     */
    private Thread registrar;

    // the one call the engine carries
    private volatile String callId = "";
    /**
     * The other party's number for the current call; also the log entry's number in finishCall.
     */
    private volatile String peer = "";
    /**
     * Non-null only while the current call was started by the far end. finishCall reads it to tell
     * an outgoing call from an incoming one.
     */
    private volatile Msg incomingInvite;
    private volatile InetSocketAddress incomingFrom;
    /**
     * Set by any response carrying the outgoing call's Call-ID. It stops callOverIp's INVITE
     * retransmission.
     */
    private volatile boolean inviteAnswered;
    /**
     * Start time of the answered call, used for the duration display and the call log entry.
     */
    private volatile long callStart;
    /**
     * Sender of the most recent group MESSAGE. addGroupNotice names this person.
     */
    private String lastGroupSender = "";

    /**
     * Builds the engine only. Nothing is sent and no thread starts until startProvider or start.
     */
    public SIPProvider(DialerService service) {
        this.dialerService = service;
        this.smsLog = CallLogDatabase.getInstance(service);
        this.smsSender = new SmsSender(this);
    }

    // configuration

    /** The operator configuration (one object; StunTask fills it). */
    public static StunInfo getStunInfo() {
        return stunInfo;
    }

    /**
     * Gates the debug logging of every text message sent and received.
     */
    public static boolean isNetworkLogEnabled() {
        return NetworkLogSharingManager.isEnabled();
    }

    public static String getVersion() {
        return VERSION;
    }

    /** Reads the saved STUN_INFO file of an operator code into the configuration. */
    public static boolean loadStunInfo(Context c, String opCode, int registrationState) {
        // Builds the file name from the registration state. For example, operator "12" with state
        // 101 reads STUN_INFO_12_2, and state 0 reads STUN_INFO_12.
        return loadStunInfoFile(c, opCode, RegistrationHelper.getStunInfoFileName(opCode, registrationState));
    }

    /**
     * Returns false when the file is missing or cannot be read. In that case the shared
     * configuration is left untouched.
     */
    private static boolean loadStunInfoFile(Context c, String opCode, String fileName) {
        try {
            if (!c.getFileStreamPath(fileName).exists()) {
                return false;
            }
            StunInfo info;
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(c.getFileStreamPath(fileName)))) {
                info = (StunInfo) in.readObject();
            }
            // The code asked for is stored so that startProvider's opCode comparison treats the
            // loaded file as belonging to this operator.
            info.opCode = opCode;
            stunInfo.copyFrom(info);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "cannot read " + fileName + ": " + e);
            return false;
        }
    }

    /** A new operator code (SplashScreen): its saved configuration, or an empty one to provision. */
    public static void updateProperty(String opCode, Context c) {
        // Resetting the configuration makes isSwitchIpIntAndPortInvalid true, so the next
        // startProvider provisions again.
        if (!loadStunInfo(c, opCode, DialerService.registrationState)) {
            stunInfo.reset();
        }
    }

    /** Loads the STUN_INFO file with the given suffix number (see StunTask.portOf). */
    public void setStunResult(int code) {
        // Unlike loadStunInfo, the code here is already the file suffix number, not a registration
        // state. The loaded configuration is applied at once.
        String op = dialerService.getOpCode();
        if (loadStunInfoFile(dialerService, op, "STUN_INFO_" + op + (code == 0 ? "" : "_" + code))) {
            applyConfig(stunInfo);
        }
    }

    private void applyConfig(StunInfo cfg) {
        try {
            // An out-of-range port makes the constructor throw. switchAddress then becomes null,
            // and every request returns null until a valid configuration is applied.
            switchAddress = new InetSocketAddress(cfg.switchIp, cfg.switchPort);
        } catch (Exception e) {
            switchAddress = null;
        }
        signallingServerAddress = switchAddress;
        serverAddress = hostPort(cfg.serverAddress);
        rateEnabled = cfg.RATE;
        rateSuffix = cfg.rateSuffix;
        signupByUserSms = cfg.signupByUserSms;
        reconnectOnIpChange = cfg.reconnectOnIpChange;
        dialerService.setOperatorName(cfg.operatorName);
        dialerService.setAccess(cfg.defaultAccessNumber);
        // Remembers the local address the configuration was applied from.
        String ip = DialerUtils.getLocalIpAddress();
        lastIp = new ByteArray(ip == null ? "" : ip);
    }

    private static InetSocketAddress hostPort(String s) {
        if (s == null) return null;
        s = s.trim().replaceFirst("^[a-z]+://", "");
        int colon = s.lastIndexOf(':');
        if (colon <= 0) return null;
        try {
            return new InetSocketAddress(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1).replaceAll("/.*", "")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Read afresh from the service on each start, so changed login data takes effect on the next
     * registration.
     */
    private void loadCredentials() {
        operatorCode = new ByteArray(dialerService.getOpCode());
        username = new ByteArray(dialerService.getUsername());
        password = new ByteArray(dialerService.getPassword());
    }

    /**
     * Both username and password must be non-empty before any REGISTER is sent.
     */
    private boolean hasCredentials() {
        return username.length > 0 && password.length > 0;
    }

    /**
     * The receiver tells the cases apart only by which extra key is present; the value is always
     * empty.
     */
    private void splash(String key) {
        Intent i = new Intent("splash_intent");
        i.putExtra(key, "");
        LocalBroadcastManager.getInstance(dialerService).sendBroadcast(i);
    }

    // life cycle

    /** Provisions when needed, opens the socket, reports onStunProcessed and starts registering. */
    public void startProvider() {
        // Blocks its calling thread: it makes up to three synchronous StunTask runs, each with 5 s
        // connect and read timeouts, plus 1 s pauses after failures.
        active = true;
        paused = false;
        registrationPaused = false;
        registrationEnabled = true;
        loadCredentials();
        dialerService.updateDisplayStatus(dialerService.getStatusText(27));
        String op = dialerService.getOpCode();
        // When the operator changed, the old configuration and result are dropped. Otherwise a
        // previous operator's unknown-operator result would stop provisioning.
        if (!op.equals(stunInfo.opCode)) {
            stunInfo.reset();
            lastProvisioningResult = 0;
        }
        // The saved file for the current registration state is tried before any network request.
        if (stunInfo.isSwitchIpIntAndPortInvalid()) {
            loadStunInfo(dialerService, op, DialerService.registrationState);
        }
        // Runs at most three attempts and stops early once the configuration is valid or the
        // server answered 404 (unknown operator). StunTask itself falls back to the saved file
        // when the server cannot be reached.
        for (int i = 0; i < 3 && stunInfo.isSwitchIpIntAndPortInvalid()
                && lastProvisioningResult != StunTask.RESULT_UNKNOWN_OPERATOR; i++) {
            stunAttempts++;
            new StunTask(dialerService, null).run();
            // Waits only after an unreachable-server failure. A success or an unknown operator
            // needs no pause.
            if (stunInfo.isSwitchIpIntAndPortInvalid() && lastProvisioningResult == StunTask.RESULT_FAILED) {
                sleep(1000L);
            }
        }
        // Still no usable switch address, so active is cleared and the registrar never starts. The
        // splash key chooses between asking for another operator and reporting no network.
        if (stunInfo.isSwitchIpIntAndPortInvalid()) {
            active = false;
            Log.w(TAG, "no usable configuration for operator " + op + " (" + lastProvisioningResult + ")");
            dialerService.updateDisplayStatus(dialerService.getStatusText(2));
            if (lastProvisioningResult == StunTask.RESULT_UNKNOWN_OPERATOR) {
                dialerService.updateDisplayStatus(dialerService.getStatusText(5));
                splash("get_operator");
            } else {
                splash("newtork_unavialble");
            }
            return;
        }
        // Must come before ensureSocket and the registrar, because both need switchAddress.
        applyConfig(stunInfo);
        if (!ensureSocket()) {
            active = false;
            splash("newtork_unavialble");
            return;
        }
        providerStarted = true;
        // The registrar's first pass may already send REGISTER. wakeRegistrar after
        // onStunProcessed forces a prompt pass that also sees any pause it set.
        startRegistrar();
        // may pause the provider when signup is needed
        dialerService.onStunProcessed();
        wakeRegistrar();
    }

    /** "start_registration": takes the stored credentials and registers again. */
    public void start() {
        // Reloads the credentials, then re-enables registration and clears both pause flags.
        loadCredentials();
        registrationEnabled = true;
        paused = false;
        registrationPaused = false;
        // Takes the full provisioning path when the engine is stopped or has no valid
        // configuration.
        if (!active || stunInfo.isSwitchIpIntAndPortInvalid()) {
            startProvider();
            return;
        }
        ensureSocket();
        startRegistrar();
        wakeRegistrar();
    }

    /**
     * registrar is nulled before the interrupt, so the loop's identity check also ends it. Closing
     * the socket ends its receiver loop.
     */
    public void stop() {
        active = false;
        providerStarted = false;
        Thread t = registrar;
        registrar = null;
        if (t != null) t.interrupt();
        DatagramSocket s = signallingSocket;
        signallingSocket = null;
        if (s != null) s.close();
    }

    /**
     * Only blocks REGISTER in registrarLoop; the socket and the current registration stay as they
     * are.
     */
    public void pause() {
        paused = true;
        registrationPaused = true;
    }

    /**
     * Wakes the registrar so a registration goes out now instead of after the interval.
     */
    public void resumeRegistration() {
        paused = false;
        registrationPaused = false;
        registrationEnabled = true;
        wakeRegistrar();
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isPausedForScreen() {
        return paused;
    }

    /**
     * Requires an open socket as well as the active flag. RegistrationWaitThread uses this to
     * choose between start() and a plain REGISTER.
     */
    public boolean isActive() {
        DatagramSocket s = signallingSocket;
        return active && s != null && !s.isClosed();
    }

    /** Off: unregisters and stops the refresh; on: registers again. */
    public void setRegistrationEnabled(boolean enabled) {
        // Unregisters only while registered. requestRegistration(0) itself clears
        // registrationEnabled, and that clear also holds the refresh when not registered.
        if (!enabled) {
            registrationEnabled = false;
            if (registered) {
                requestRegistration(0);
            }
        } else {
            start();
        }
    }

    /** A new local address: a fresh socket, then a registration from it. */
    public void onNetworkChanged() {
        // The old socket is closed so its receiver thread ends. The new socket has a new local
        // port, and the registrar is woken so the switch learns it at once.
        String ip = DialerUtils.getLocalIpAddress();
        lastIp = new ByteArray(ip == null ? "" : ip);
        DatagramSocket old = signallingSocket;
        signallingSocket = null;
        if (old != null) old.close();
        if (active) {
            ensureSocket();
            wakeRegistrar();
        }
    }

    /**
     * Synchronized, so concurrent callers cannot open two sockets. Each new socket gets its own
     * daemon receiver thread that reads only that socket.
     */
    private synchronized boolean ensureSocket() {
        DatagramSocket s = signallingSocket;
        if (s != null && !s.isClosed()) return true;
        try {
            final DatagramSocket socket = new DatagramSocket();
            signallingSocket = socket;
            Thread receiver = new Thread(() -> receiveLoop(socket), "SIPProvider-receiver");
            receiver.setDaemon(true);
            receiver.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cannot open the signalling socket", e);
            return false;
        }
    }

    /**
     * Does not start a second registrar while the current one is alive.
     */
    private synchronized void startRegistrar() {
        if (registrar != null && registrar.isAlive()) return;
        registrar = new Thread(this::registrarLoop, "SIPProvider-registrar");
        registrar.setDaemon(true);
        registrar.start();
    }

    private void wakeRegistrar() {
        synchronized (registrarWait) {
            registrarWait.notifyAll();
        }
    }

    /**
     * Registers, then waits registerInterval seconds with a floor of 5. For example, an interval
     * of 0 gives a 5 s wait and 30 gives 30 s. Nothing is sent while paused, disabled, without
     * credentials or when VOIP is off.
     */
    private void registrarLoop() {
        Thread me = Thread.currentThread();
        while (active && registrar == me) {
            if (!paused && registrationEnabled && hasCredentials() && stunInfo.VOIP) {
                requestRegistration(60);
            }
            synchronized (registrarWait) {
                try {
                    // A notifyAll from wakeRegistrar ends the wait early. An interrupt from stop
                    // ends the thread.
                    registrarWait.wait(Math.max(stunInfo.registerInterval, 5) * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // registration and balance

    /** REGISTER with Expires 60 (register) or 0 (unregister); waits for the answer. */
    public void requestRegistration(int expires) {
        // Returns without effect when there are no credentials, no switch address or no socket.
        // Callers get no signal of this.
        if (!hasCredentials() || switchAddress == null || !ensureSocket()) return;
        // Holds registerLock for the whole transaction, so a second caller waits up to the full
        // request timeout.
        synchronized (registerLock) {
            if (expires == 0) {
                // an explicit unregister holds the refresh until start/resume/send_register
                registrationEnabled = false;
            }
            // The connecting status is shown only on a fresh registration, not on refreshes while
            // already registered.
            if (expires > 0 && !registered) {
                loginRefused = false;
                dialerService.updateDisplayStatus(dialerService.getStatusText(1));
            }
            // Each REGISTER gets a new Call-ID, and its target is the operator code.
            Msg r = transact("REGISTER", operatorCode.toString(), newCallId(), null, "Expires: " + expires);
            // null means no final answer within request's retries. Only a failed register attempt
            // drops the registered state; a timed-out unregister changes nothing.
            if (r == null) {
                if (expires > 0) {
                    registered = false;
                    loggedIn = false;
                    dialerService.updateRegistrationImage(false);
                    dialerService.updateDisplayStatus(dialerService.getStatusText(1));
                }
                return;
            }
            if (r.code == 200) {
                if (expires > 0) {
                    setBalance(r.header("Balance"), r.header("Currency"));
                    // afterRegistration runs only on the change from unregistered to registered.
                    // It gets its own thread because its requests would otherwise delay releasing
                    // registerLock.
                    boolean first = !registered;
                    registrationEnabled = true;
                    registered = true;
                    loggedIn = true;
                    String cid = r.header("Caller-ID");
                    // The caller ID is replaced only when the answer carries one.
                    if (cid.length() > 0) callerId = new ByteArray(cid);
                    dialerService.updateRegistrationImage(true);
                    dialerService.updateDisplayStatus(dialerService.getStatusText(3));
                    if (first) {
                        new Thread(this::afterRegistration).start();
                    }
                } else {
                    registered = false;
                    loggedIn = false;
                    dialerService.updateRegistrationImage(false);
                    dialerService.updateDisplayStatus(dialerService.getStatusText(2));
                }
            } else {
                // refused: stays off until the user changes something (start_registration, restart)
                registered = false;
                // A refused login also empties the balance and hands the raw answer text to
                // showRegistrationError.
                loggedIn = false;
                registrationEnabled = false;
                loginRefused = true;
                balance = balanceAmount = currency = balanceCurrency = "";
                dialerService.updateRegistrationImage(false);
                dialerService.updateDisplayStatus(dialerService.getStatusText(7));
                dialerService.updateBalance("");
                dialerService.showRegistrationError(new ByteArray(r.raw));
            }
        }
    }

    /**
     * An answer without a Balance header keeps the last known balance. An empty currency becomes
     * "" rather than null.
     */
    private void setBalance(String amount, String cur) {
        if (amount == null || amount.length() == 0) return;
        balanceAmount = amount;
        balance = amount;
        balanceCurrency = cur == null ? "" : cur;
        currency = balanceCurrency;
        dialerService.updateBalance(amount);
    }

    /** Once registered: presence of the address-book contacts and the own saved presence. */
    private void afterRegistration() {
        // Runs only when the configuration enables IM. The contact list is copied first so that
        // changes to subscribedContacts do not disturb the loop.
        if (!stunInfo.IM) return;
        SharedPreferences prefs = dialerService.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // With nothing saved, presence is published as "available" with an empty note.
        setPresence(prefs.getString("presence_status", "available"), prefs.getString("presence_note", ""));
        for (String contact : new ArrayList<String>(DialerService.subscribedContacts)) {
            setContactSubscription(contact, 0);
        }
    }

    /**
     * Reports "undefined" on no answer, a non-200 answer, or a 200 answer without a Rate header.
     */
    public void requestRate(String number) {
        Msg r = transact("RATE", digits(number), newCallId(), null);
        if (r != null && r.code == 200 && r.header("Rate").length() > 0) {
            dialerService.updateRateDuration(r.header("Rate"));
        } else {
            dialerService.updateRateDuration("undefined");
        }
    }

    // signup and PIN cards

    /** 100 signup, 101 PIN verification (pin), 102 PIN by voice call. */
    public void sendRequest(int type, String pin) {
        if (switchAddress == null || !ensureSocket()) {
            dialerService.onSignupFailed("No connection to the server");
            return;
        }
        // The phone falls back from the stored phone to the username's digits, then to "-".
        String phone = digits(dialerService.getPhone());
        if (phone.length() == 0) phone = digits(dialerService.getUsername());
        if (phone.length() == 0) phone = "-"; // SMS signup: the switch knows the phone from the SMS
        // Only type 101 carries a Pin header. build skips the null extra for other types.
        Msg r = transact("SIGNUP", phone, newCallId(), null, "Request: " + type,
                "Device: " + DialerUtils.getUniqueId(dialerService), type == 101 ? "Pin: " + (pin == null ? "" : pin) : null);
        // No final answer produces no callback at all.
        if (r == null) {
            return; // the signup screens ask again
        }
        switch (type) {
            case 100:
                if (r.code == 200) {
                    dialerService.sendSmsAck();
                    dialerService.onSignupPinReceived(r.header("User"), r.header("Phone"), r.header("Pin"));
                } else if (r.code >= 300) {
                    dialerService.onSignupFailed(reasonText(r));
                }
                break;
            case 101:
                if (r.code == 200) {
                    dialerService.onSignupSuccess();
                } else {
                    dialerService.onSignupFailed(reasonText(r));
                }
                break;
            case 102:
                if (r.code == 200) {
                    dialerService.showToast(dialerService.getString(R.string.signup_message_send_pass_by_ivr_short));
                } else {
                    dialerService.onSignupFailed(reasonText(r));
                }
                break;
            default:
                break;
        }
    }

    /**
     * A missing answer counts as invalid, the same as a refusal.
     */
    public void checkPinValidity(String pin, String pass) {
        Msg r = transact("CHECKPIN", pin == null ? "" : pin, newCallId(), null, "Pin-Password: " + (pass == null ? "" : pass));
        dialerService.onPinValidityChecked(pin, pass, r != null && r.code == 200);
    }

    // SMS (binary, SmsSender)

    public void sendSms(String number, String text) {
        smsSender.sendSms(number, text);
    }

    /**
     * Sends exactly the ByteArray's offset and length range. A send error is only logged.
     */
    public void sendPacket(DatagramSocket socket, ByteArray data, InetSocketAddress address) {
        if (socket == null || address == null || data == null) return;
        try {
            socket.send(new DatagramPacket(data.arr, data.offset, data.length, address));
        } catch (Exception e) {
            Log.w(TAG, "send failed: " + e);
        }
    }

    // messages, groups, presence

    /** A message to an account (group false) or to a group id (group true). */
    public void sendGroupMessage(String to, String text, boolean group) {
        // Runs on the worker thread because transact can block for seconds. The message is saved
        // locally before the registration check, so it is stored even when it is not sent.
        worker.execute(() -> {
            if (to == null || text == null || text.length() == 0) return;
            String me = username.toString();
            long ts = System.currentTimeMillis();
            dialerService.saveMessage(new Message(me, to, me, text, group ? to : "", "", "", ts), text);
            if (!registered) {
                dialerService.showToast(dialerService.getString(R.string.dialer_not_registered));
                return;
            }
            // The Group header is added only for group messages; for a direct message the extra is
            // null and skipped.
            Msg r = transact("MESSAGE", to, newCallId(), text, "Timestamp: " + ts, group ? "Group: " + to : null);
            if (r == null || r.code != 200) {
                dialerService.showToast("Message could not be sent to " + to + (r == null ? "" : ": " + reasonText(r)));
            }
        });
    }

    /** A new group named name with the comma-separated members; the group id is made here. */
    public void createGroup(String name, String members) {
        // The group id is the own account, a dash, and the current millisecond time. For example,
        // account 1001 gives "1001-" followed by that time.
        worker.execute(() -> {
            String me = username.toString();
            String id = me + "-" + System.currentTimeMillis();
            Msg r = transact("GROUP", id, newCallId(), null, "Action: create", "Group-Name: " + name, "Members: " + members);
            if (r != null && r.code == 200) {
                // Uses the member list returned by the switch when present, else the list that was
                // sent.
                dialerService.onGroupCreated(me, me, id, name, r.header("Members").length() > 0 ? r.header("Members") : members, 0);
                dialerService.notifyGroupJoined(id);
            } else {
                groupFailed(r);
            }
        });
    }

    /**
     * On success, a local notice is added before the group record and its screens are updated.
     */
    public void changeGroupName(String groupId, String name) {
        worker.execute(() -> {
            Msg r = transact("GROUP", groupId, newCallId(), null, "Action: rename", "Group-Name: " + name);
            if (r != null && r.code == 200) {
                groupNotice(groupId, dialerService.getStatusText(13));
                dialerService.onGroupInfoUpdated(groupId, groupId, r.header("Members"), name, -1, -1);
                dialerService.notifyGroupNameUpdated(groupId);
            } else {
                groupFailed(r);
            }
        });
    }

    public void addGroupMember(String groupId, String member) {
        worker.execute(() -> {
            Msg r = transact("GROUP", groupId, newCallId(), null, "Action: add", "Member: " + member);
            if (r != null && r.code == 200) {
                groupNotice(groupId, dialerService.getStatusText(15));
                dialerService.onGroupInfoUpdated(groupId, groupId, r.header("Members"), r.header("Group-Name"), -1, -1);
                dialerService.notifyGroupMembersUpdated(groupId);
            } else {
                groupFailed(r);
            }
        });
    }

    /** Removes member; member = own account leaves the group. */
    public void removeGroupMember(String groupId, String member) {
        // A 200 for removing the own account means leaving the group, so the group's info is not
        // refreshed.
        worker.execute(() -> {
            Msg r = transact("GROUP", groupId, newCallId(), null, "Action: remove", "Member: " + member);
            if (r != null && r.code == 200) {
                if (member.equals(username.toString())) {
                    groupNotice(groupId, dialerService.getStatusText(17));
                    dialerService.notifyGroupLeft(groupId);
                } else {
                    groupNotice(groupId, dialerService.getStatusText(19));
                    dialerService.onGroupInfoUpdated(groupId, groupId, r.header("Members"), r.header("Group-Name"), -1, -1);
                    dialerService.notifyGroupMembersUpdated(groupId);
                }
            } else {
                groupFailed(r);
            }
        });
    }

    /** The notice for a group first heard of through a message: who added us. */
    public void addGroupNotice(String groupId) {
        // Names whoever sent the last group message. If none has arrived, the name lookup gets an
        // empty number.
        groupNotice(groupId, String.format(dialerService.getStatusText(10), contactName(lastGroupSender)));
    }

    private void groupNotice(String groupId, String text) {
        // Stores a group notice under the own account in the call log database.
        CallLogDatabase.getInstance(dialerService).addGroupNotice(username.toString(), groupId, text);
    }

    private void groupFailed(Msg r) {
        // No answer gives the fixed text; a refusal gives the switch's reason.
        dialerService.showToast(r == null ? "No response from Server!!" : reasonText(r));
    }

    /**
     * The answer is not examined; the call only blocks until it arrives or times out.
     */
    public void setPresence(String status, String note) {
        transact("PUBLISH", username.toString(), newCallId(), null, "Status: " + status, "Note: " + (note == null ? "" : note));
    }

    /** mode 0 subscribes to the contact's presence, 1 unsubscribes. */
    public void setContactSubscription(String contact, int mode) {
        // Expires 3600 subscribes and 0 unsubscribes. Nothing is sent while unregistered or for an
        // empty contact.
        if (!registered || contact == null || contact.length() == 0) return;
        transact("SUBSCRIBE", contact, newCallId(), null, "Expires: " + (mode == 0 ? 3600 : 0));
    }

    /**
     * Matching ignores case, so "Away" gives 2. Any other status gives 0.
     */
    private static int presenceCode(String status) {
        switch (status.toLowerCase(Locale.US)) {
            case "available":
                return 1;
            case "away":
                return 2;
            case "busy":
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Falls back to the number itself when the lookup fails or finds no name.
     */
    private String contactName(String number) {
        String name = null;
        try {
            name = com.elvalio.itelmobiledialer.util.ContactUtils.getContactDisplayName(dialerService, number);
        } catch (Exception ignored) {
        }
        return name == null || name.length() == 0 ? number : name;
    }

    // calls

    /** 1 while a VoIP-only operator is still registering (the call waits), else 0. */
    public int getCallMode() {
        // A ringing incoming call always gives 0, so answering never waits. For example, a
        // VoIP-only operator, active and not yet registered, gives 1.
        if (callState == CallState.INCOMING) return 0;
        return stunInfo.VOIP && !stunInfo.CALLTHROUGH && !registered && active ? 1 : 0;
    }

    /** Calls number; an empty number accepts the ringing incoming call. */
    public void callOverIp(ByteArray number) {
        // Only digits, * and # are kept, so "+44 20*1#" dials "4420*1#". A number that is empty
        // after cleaning answers the ringing call instead.
        String n = digits(number == null ? "" : number.toString());
        if (n.length() == 0) {
            acceptCall();
            return;
        }
        if (callState != CallState.READY) {
            Log.w(TAG, "a call is already running");
            return;
        }
        // Without a registration the call ends at once with a status line, and no INVITE is sent.
        if (!registered || switchAddress == null) {
            dialerService.showCallStatus(n, dialerService.getStatusText(2));
            dialerService.onCallFinished();
            return;
        }
        // The state changes before anything is sent, so a second callOverIp during setup is
        // refused.
        callState = CallState.INITIATING;
        callRunning = true;
        peer = n;
        callId = newCallId();
        inviteAnswered = false;
        String media = pendingCallMode == 1 ? "video" : "audio";
        // Built once with one CSeq. It is not entered in pending, so its answers reach only
        // onInviteResponse.
        String text = build("INVITE", n, cseq.getAndIncrement(), callId, null, "Media: " + media);
        // Keeps this call's id so retransmission stops when finishCall clears callId or another
        // call replaces it.
        String myCall = callId;
        // Sends up to three times, 2 s apart, so the calling thread can block about 6 s.
        for (int i = 0; i < 3 && !inviteAnswered && myCall.equals(callId); i++) {
            send(text, switchAddress);
            sleep(2000L);
        }
        // Gives up only if nothing answered and the call is still this one in INITIATING.
        if (!inviteAnswered && myCall.equals(callId) && callState == CallState.INITIATING) {
            dialerService.showCallStatus(n, "No response from Server!!");
            finishCall();
        }
    }

    /**
     * Answers only a call that is still ringing. The 200 goes to the address the INVITE came from.
     */
    private void acceptCall() {
        Msg invite = incomingInvite;
        if (callState != CallState.INCOMING || invite == null) return;
        respond(invite, incomingFrom, 200, "OK");
        connected();
    }

    /** Declines the ringing call or hangs up the current one. */
    public void endCall() {
        // In READY there is no call, so only the screens are cleaned up.
        CallState state = callState;
        if (state == CallState.READY) {
            dialerService.stopDialogue();
            dialerService.onCallFinished();
            return;
        }
        // A ringing incoming call is declined with 603 and then logged as missed by finishCall.
        if (state == CallState.INCOMING && incomingInvite != null) {
            respond(incomingInvite, incomingFrom, 603, "Decline");
            finishCall();
            return;
        }
        // Call id and peer are captured first because finishCall clears callId. The screens end
        // before the BYE answer arrives, and that answer may carry the new balance.
        String id = callId;
        String to = peer;
        finishCall();
        Msg r = transact("BYE", to, id, null);
        if (r != null && r.code == 200) {
            setBalance(r.header("Balance"), r.header("Currency"));
        }
    }

    /**
     * Starts the call audio mode and media. A media failure is logged and does not end the call.
     */
    private void connected() {
        callState = CallState._200_OK;
        callRunning = true;
        callStart = System.currentTimeMillis();
        dialerService.showCallStatus(peer, dialerService.getStatusText(4));
        audioRouter.startSound();
        try {
            dialerService.initMedia();
        } catch (Exception e) {
            Log.w(TAG, "media: " + e);
        }
        // The duration thread stops once the state leaves _200_OK or callId changes. For example,
        // 125 s displays "02:05".
        final String id = callId;
        new Thread(() -> {
            while (callState == CallState._200_OK && id.equals(callId)) {
                long s = (System.currentTimeMillis() - callStart) / 1000L;
                dialerService.updateDisplayDuration(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
                sleep(1000L);
            }
        }, "SIPProvider-duration").start();
    }

    /**
     * wasOutgoing and answered are read before the fields are reset. An incoming call that was
     * never answered is logged as missed with duration 0.
     */
    private void finishCall() {
        boolean wasOutgoing = incomingInvite == null;
        boolean answered = callState == CallState._200_OK;
        // every call ends here: log it (an incoming call never answered is a missed call)
        CallLogDatabase.getInstance(dialerService).addCall(peer, null, answered ? callStart : System.currentTimeMillis(),
                answered ? (System.currentTimeMillis() - callStart) / 1000L : 0, wasOutgoing ? CallLogDatabase.TYPE_OUTGOING
                : answered ? CallLogDatabase.TYPE_INCOMING : CallLogDatabase.TYPE_MISSED);
        // From here every per-call field returns to its idle value.
        callState = CallState.READY;
        callRunning = false;
        callId = "";
        incomingInvite = null;
        incomingFrom = null;
        onGsmCall = false;
        audioRouter.stopSound();
        dialerService.stopDialogue();
        dialerService.onCallFinished();
        // Runs on its own thread because requestRegistration blocks and takes registerLock.
        if (wasOutgoing && registered) {
            // the switch charged the call: the registration answer carries the new balance
            new Thread(() -> requestRegistration(60)).start();
        }
    }

    /**
     * Ignores answers for another Call-ID, and all answers while an incoming call is active.
     */
    private void onInviteResponse(Msg m) {
        if (!m.callId.equals(callId) || incomingInvite != null) return;
        inviteAnswered = true;
        // 100 and 180 only update the status. 200 connects once. Any answer from 300 up ends the
        // call with the switch's reason.
        if (m.code == 100) {
            callState = CallState.TRYING;
            dialerService.showCallStatus(peer, dialerService.getStatusText(8));
        } else if (m.code == 180) {
            callState = CallState.RINGING;
            dialerService.showCallStatus(peer, m.phrase);
        } else if (m.code == 200) {
            if (callState != CallState._200_OK) connected();
        } else if (m.code >= 300) {
            String why = reasonText(m);
            dialerService.showCallStatus(peer, why.length() > 0 ? why : m.phrase);
            // The raw answer is handed to checkCallLimit.
            dialerService.checkCallLimit(m.raw);
            finishCall();
        }
    }

    /**
     * A repeated INVITE for the current call gets the current answer again, 200 or 180, and opens
     * no second call screen.
     */
    private void onIncomingInvite(Msg m, InetSocketAddress from) {
        if (m.callId.equals(callId) && callState != CallState.READY) {
            respond(m, from, callState == CallState._200_OK ? 200 : 180, callState == CallState._200_OK ? "OK" : "Ringing");
            return;
        }
        // Any existing call, a GSM call, or a call the service reports in progress makes the new
        // call busy.
        if (callState != CallState.READY || onGsmCall || DialerService.callInProgress) {
            respond(m, from, 486, "Busy Here");
            return;
        }
        // INCOMING is set last, after the ringing answer and the call screen. acceptCall and
        // endCall test that state.
        incomingInvite = m;
        incomingFrom = from;
        callId = m.callId;
        peer = m.header("From");
        pendingCallMode = "video".equalsIgnoreCase(m.header("Media")) ? 1 : 0;
        callRunning = true;
        respond(m, from, 180, "Ringing");
        dialerService.openCallFrame("incoming", peer);
        dialerService.showCallStatus(peer, dialerService.getStatusText(6));
        callState = CallState.INCOMING;
    }

    // audio (Android's AudioManager; media streams are the host's)

    private AudioManager audio() {
        // May return null; each AudioRouter and CallAudio method skips the call in that case.
        return (AudioManager) dialerService.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * An inner class, so it reaches the owning provider's service through audio().
     */
    public final class AudioRouter {
        public void startBluetooth() {
            AudioManager am = audio();
            if (am != null) {
                // Opens the Bluetooth SCO link first, then routes audio over it.
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
            }
        }

        public void stopBluetooth() {
            AudioManager am = audio();
            if (am != null) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
        }

        public void startSpeaker() {
            AudioManager am = audio();
            if (am != null) am.setSpeakerphoneOn(true);
        }

        public void stopSpeaker() {
            AudioManager am = audio();
            if (am != null) am.setSpeakerphoneOn(false);
        }

        /** Call audio on: the phone goes into communication mode. */
        public void startSound() {
            // connected switches to communication mode and finishCall returns to normal mode.
            AudioManager am = audio();
            if (am != null) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        public void stopSound() {
            AudioManager am = audio();
            if (am != null) am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Muting acts on both the system microphone and the service's media.
     */
    public final class CallAudio {
        public void startMute() {
            AudioManager am = audio();
            if (am != null) am.setMicrophoneMute(true);
            dialerService.setMediaMuted(true);
        }

        public void stopMute() {
            AudioManager am = audio();
            if (am != null) am.setMicrophoneMute(false);
            dialerService.setMediaMuted(false);
        }

        /** DTMF: an INFO to the far end and the key's tone here. */
        public void sendDtmf(final char digit) {
            // DTMF is sent only during a connected call. The INFO request goes out on its own
            // thread because transact blocks.
            if (callState != CallState._200_OK) return;
            final String id = callId;
            final String to = peer;
            new Thread(() -> transact("INFO", to, id, null, "Signal: " + digit)).start();
            try {
                // Plays at volume 80 on the voice-call stream for 150 ms.
                android.media.ToneGenerator tone = new android.media.ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
                tone.startTone(toneOf(digit), 150);
            } catch (Throwable e) {
                Log.w(TAG, "tone: " + e);
            }
        }

        /**
         * TONE_DTMF_0 through TONE_DTMF_9 are consecutive, so '7' gives TONE_DTMF_0 + 7. Any
         * character outside 0-9, * and # plays the 0 tone.
         */
        private int toneOf(char c) {
            if (c >= '0' && c <= '9') return android.media.ToneGenerator.TONE_DTMF_0 + (c - '0');
            if (c == '*') return android.media.ToneGenerator.TONE_DTMF_S;
            if (c == '#') return android.media.ToneGenerator.TONE_DTMF_P;
            return android.media.ToneGenerator.TONE_DTMF_0;
        }
    }

    // the wire

    /** A parsed text message (request when method != null, else response). */
    static final class Msg {
        /**
         * null marks a response; requests carry their method in upper case.
         */
        String method = null;
        String target = "";
        /**
         * Set only for responses, from the status line.
         */
        int code;
        String phrase = "";
        String callId = "";
        /**
         * -1 when the CSeq header is missing or does not start with a number.
         */
        int cseq;
        String cseqMethod = "";
        String body = "";
        String raw = "";
        /**
         * Keys are lower-cased names. A repeated header keeps its last value.
         */
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        /**
         * Matches names regardless of case and returns "" instead of null, so callers never check
         * for null.
         */
        String header(String name) {
            String v = headers.get(name.toLowerCase(Locale.US));
            return v == null ? "" : v;
        }

        /**
         * "SIP/2.0 180 Ringing" gives code 180 and phrase "Ringing". "MESSAGE 1001 SIP/2.0" gives
         * method MESSAGE and target 1001. A head with no usable first line or an unreadable status
         * code returns null.
         */
        static Msg parse(String text) {
            Msg m = new Msg();
            m.raw = text;
            // Headers end at the first blank line. Without one, the whole text is the head and the
            // body is empty.
            int split = text.indexOf("\r\n\r\n");
            String head = split < 0 ? text : text.substring(0, split);
            m.body = split < 0 ? "" : text.substring(split + 4);
            String[] lines = head.split("\r\n");
            if (lines.length == 0) return null;
            // The first line is split into at most three parts, so a reason phrase may contain
            // spaces.
            String[] first = lines[0].split(" ", 3);
            if (first.length < 2) return null;
            if (first[0].startsWith("SIP/")) {
                try {
                    m.code = Integer.parseInt(first[1].trim());
                } catch (NumberFormatException e) {
                    return null;
                }
                m.phrase = first.length > 2 ? first[2] : "";
            } else {
                m.method = first[0].toUpperCase(Locale.US);
                m.target = first[1];
            }
            for (int i = 1; i < lines.length; i++) {
                // Lines with no colon or a leading colon are skipped.
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    m.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim());
                }
            }
            m.callId = m.header("Call-ID");
            // "12 INVITE" gives cseq 12 and cseqMethod INVITE.
            String[] c = m.header("CSeq").split(" ");
            try {
                m.cseq = Integer.parseInt(c[0].trim());
            } catch (NumberFormatException e) {
                m.cseq = -1;
            }
            m.cseqMethod = c.length > 1 ? c[1].trim().toUpperCase(Locale.US) : "";
            // Cuts the body to Content-Length bytes. For example, a body "hello\r\n" with length 5
            // becomes "hello". A length that does not parse leaves the body whole.
            String len = m.header("Content-Length");
            if (len.length() > 0) {
                try {
                    byte[] b = m.body.getBytes(StandardCharsets.UTF_8);
                    int n = Math.min(Integer.parseInt(len), b.length);
                    m.body = new String(b, 0, n, StandardCharsets.UTF_8);
                } catch (NumberFormatException ignored) {
                }
            }
            return m;
        }
    }

    /**
     * provisional is set by any 1xx answer; response holds the first final answer.
     */
    private static final class Pending {
        Msg response;
        boolean provisional;
    }

    private static String newCallId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Keeps only 0-9, * and #; null gives "".
     */
    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9*#]", "");
    }

    /** The human text of a refusal: Reason text=, else the status phrase. */
    private static String reasonText(Msg r) {
        // Reads the value after "text=" in the raw answer, up to 300 bytes. Quotes at either end
        // are removed. An empty result falls back to the status phrase.
        ByteArray raw = new ByteArray(r.raw);
        ByteArray text = new ByteArray(300);
        raw.getStrValueUptoSlashR("text=", text, 300);
        String t = text.toString().trim();
        if (t.startsWith("\"")) t = t.substring(1);
        if (t.endsWith("\"")) t = t.substring(0, t.length() - 1);
        return t.length() > 0 ? t : r.phrase;
    }

    /**
     * Each request carries From, Password, Op, CSeq with the method, and Call-ID, then the
     * non-null extras. Content-Length counts the body's UTF-8 bytes, not its chars.
     */
    private String build(String method, String target, int seq, String id, String body, String... extra) {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(target).append(" SIP/2.0\r\n");
        sb.append("From: ").append(username).append("\r\n");
        sb.append("Password: ").append(password).append("\r\n");
        sb.append("Op: ").append(operatorCode).append("\r\n");
        sb.append("CSeq: ").append(seq).append(' ').append(method).append("\r\n");
        sb.append("Call-ID: ").append(id).append("\r\n");
        for (String h : extra) {
            if (h != null) sb.append(h).append("\r\n");
        }
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        sb.append("Content-Length: ").append(b.length).append("\r\n\r\n");
        if (body != null) sb.append(body);
        return sb.toString();
    }

    /**
     * Echoes the request's CSeq and Call-ID so the sender can match the answer. It has no body,
     * and it goes to the switch when the source is unknown.
     */
    private void respond(Msg req, InetSocketAddress to, int code, String phrase, String... extra) {
        StringBuilder sb = new StringBuilder();
        sb.append("SIP/2.0 ").append(code).append(' ').append(phrase).append("\r\n");
        sb.append("From: ").append(username).append("\r\n");
        sb.append("CSeq: ").append(req.header("CSeq")).append("\r\n");
        sb.append("Call-ID: ").append(req.callId).append("\r\n");
        for (String h : extra) {
            if (h != null) sb.append(h).append("\r\n");
        }
        sb.append("Content-Length: 0\r\n\r\n");
        // When the source address is unknown, the answer goes to switchAddress.
        send(sb.toString(), to != null ? to : switchAddress);
    }

    private void send(String text, InetSocketAddress to) {
        if (isNetworkLogEnabled()) Log.d(TAG, ">> " + to + "\n" + text);
        sendPacket(signallingSocket, new ByteArray(text), to);
    }

    /**
     * Every caller goes through this pass-through to request.
     */
    private Msg transact(String method, String target, String id, String body, String... extra) {
        return request(method, target, id, body, extra);
    }

    /** Sends a request up to 3 times, 2 s apart, and returns its final answer (null: none). */
    private Msg request(String method, String target, String id, String body, String... extra) {
        // Returns null at once when there is no switch address or socket.
        if (switchAddress == null || !ensureSocket()) return null;
        // The entry is put in pending before the first send, so an answer arriving quickly is
        // still found.
        int seq = cseq.getAndIncrement();
        String text = build(method, target, seq, id, body, extra);
        Pending p = new Pending();
        pending.put(seq, p);
        try {
            // Up to three sends 2 s apart, about 6 s, without an answer. After a 1xx,
            // retransmission stops and the wait extends up to 30 s, so about 36 s at most.
            for (int i = 0; i < 3; i++) {
                send(text, switchAddress);
                synchronized (p) {
                    long end = System.currentTimeMillis() + 2000L;
                    while (p.response == null && !p.provisional && System.currentTimeMillis() < end) {
                        // At least 1 ms, because wait(0) would wait with no limit.
                        p.wait(Math.max(1L, end - System.currentTimeMillis()));
                    }
                    if (p.response != null) return p.response;
                    // A provisional answer means the switch has the request, so retransmitting
                    // stops.
                    if (p.provisional) break;
                }
            }
            if (p.provisional) {
                synchronized (p) {
                    long end = System.currentTimeMillis() + 30000L;
                    while (p.response == null && System.currentTimeMillis() < end) {
                        p.wait(Math.max(1L, end - System.currentTimeMillis()));
                    }
                    return p.response;
                }
            }
            return null;
        } catch (InterruptedException e) {
            return null;
        } finally {
            // The entry always goes, so a late answer finds no Pending and is dropped in
            // onResponse.
            pending.remove(seq);
        }
    }

    /**
     * Runs on the receiver thread for one socket and ends when it is closed. The buffer of 65535
     * bytes fits the largest datagram and is reused for each packet.
     */
    private void receiveLoop(DatagramSocket socket) {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                if (packet.getLength() == 0) continue;
                InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                // A first byte of 0x04 marks a binary SMS packet for SmsSender; all others are
                // decoded as UTF-8 text.
                int first = buf[0] & 0xff;
                if (first == 0x04) {
                    smsSender.handleResponse(new ByteArray(buf, 0, packet.getLength()));
                    continue;
                }
                String text = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
                if (isNetworkLogEnabled()) Log.d(TAG, "<< " + from + "\n" + text);
                Msg m = Msg.parse(text);
                // Text that does not parse is dropped without an answer.
                if (m == null) continue;
                if (m.method == null) {
                    onResponse(m);
                } else {
                    onRequest(m, from);
                }
            } catch (Exception e) {
                if (!socket.isClosed()) Log.w(TAG, "receive: " + e);
            }
        }
    }

    /**
     * INVITE answers reach the call logic first. All answers are then matched to waiting requests
     * by CSeq number alone.
     */
    private void onResponse(Msg m) {
        if ("INVITE".equals(m.cseqMethod)) {
            onInviteResponse(m);
        }
        Pending p = pending.get(m.cseq);
        if (p == null) return;
        synchronized (p) {
            // Any 1xx answer only marks the request as provisional; an answer of 200 or more
            // completes it.
            if (m.code < 200) {
                p.provisional = true;
            } else {
                p.response = m;
            }
            p.notifyAll();
        }
    }

    /**
     * Every non-INVITE request is answered 200 each time, so a retransmitting sender gets its
     * answer, but it is acted on only once. A repeated INVITE for the current call is passed
     * through so it gets its answer again.
     */
    private void onRequest(Msg m, InetSocketAddress from) {
        String key = m.callId + "/" + m.header("CSeq");
        boolean repeat = handledRequests.containsKey(key);
        if (!"INVITE".equals(m.method)) {
            respond(m, from, 200, "OK");
            if (repeat) return;
        } else if (repeat && !m.callId.equals(callId)) {
            return; // a late copy of an INVITE whose call is over
        }
        long now = System.currentTimeMillis();
        handledRequests.put(key, now);
        // Pruning starts only above 200 entries and removes those older than 60 s. The concurrent
        // map allows removal while iterating.
        if (handledRequests.size() > 200) {
            for (Map.Entry<String, Long> e : handledRequests.entrySet()) {
                if (now - e.getValue() > 60000L) handledRequests.remove(e.getKey());
            }
        }
        String me = username.toString();
        switch (m.method) {
            case "INVITE":
                onIncomingInvite(m, from);
                break;
            case "BYE":
                if (m.callId.equals(callId) && callState != CallState.READY) {
                    finishCall();
                }
                break;
            case "INFO":
                Log.i(TAG, "DTMF from " + m.header("From") + ": " + m.header("Signal"));
                break;
            case "MESSAGE": {
                String sender = m.header("From");
                String group = m.header("Group");
                // Falls back to the arrival time when Timestamp is missing or does not parse.
                long ts = now;
                try {
                    ts = Long.parseLong(m.header("Timestamp"));
                } catch (NumberFormatException ignored) {
                }
                // Remembered so addGroupNotice can name who brought us into a new group.
                if (group.length() > 0) lastGroupSender = sender;
                dialerService.onContactChanged(sender);
                // A group message is filed under the group id and a direct one under the sender.
                dialerService.handleIncomingMessage(me, new Message(me, group.length() > 0 ? group : sender, sender,
                        m.body, group, m.header("Group-Name"), m.header("Members"), ts));
                break;
            }
            case "NOTIFY":
                onNotify(m, me);
                break;
            default:
                Log.w(TAG, "unknown request " + m.method);
                break;
        }
    }

    /**
     * Handles presence, balance and group events; any other event is ignored.
     */
    private void onNotify(Msg m, String me) {
        String event = m.header("Event").toLowerCase(Locale.US);
        if (event.equals("presence")) {
            String user = m.header("User");
            dialerService.onContactChanged(user);
            dialerService.updatePresence(user, presenceCode(m.header("Status")), m.header("Note"));
        } else if (event.equals("balance")) {
            setBalance(m.header("Balance"), m.header("Currency"));
        } else if (event.equals("group")) {
            String id = m.header("Group");
            String by = m.header("By");
            String member = m.header("Member");
            String name = m.header("Group-Name");
            String members = m.header("Members");
            String who = contactName(by);
            String notice;
            // create, and add of the own account, register the group and return without a notice.
            // An unknown action also returns.
            switch (m.header("Action").toLowerCase(Locale.US)) {
                case "create":
                    dialerService.onGroupCreated(by, me, id, name, members, 0);
                    dialerService.notifyGroupJoined(id);
                    return;
                case "add":
                    // Being added by someone else is handled like joining a newly created group.
                    if (member.equals(me)) {
                        dialerService.onGroupCreated(by, me, id, name, members, 0);
                        dialerService.notifyGroupJoined(id);
                        return;
                    }
                    notice = String.format(dialerService.getStatusText(12), who, contactName(member));
                    dialerService.onGroupInfoUpdated(id, id, members, name, -1, -1);
                    dialerService.notifyGroupMembersUpdated(id);
                    break;
                case "rename":
                    notice = String.format(dialerService.getStatusText(14), who, name);
                    dialerService.onGroupInfoUpdated(id, id, members, name, -1, -1);
                    dialerService.notifyGroupNameUpdated(id);
                    break;
                case "remove":
                    if (member.equals(me)) {
                        notice = String.format(dialerService.getStatusText(16), who);
                        dialerService.notifyGroupLeft(id);
                    } else {
                        notice = String.format(dialerService.getStatusText(20), who, contactName(member));
                        dialerService.onGroupInfoUpdated(id, id, members, name, -1, -1);
                        dialerService.notifyGroupMembersUpdated(id);
                    }
                    break;
                case "leave":
                    // Names the member who left, or the By sender when no Member header is
                    // present.
                    notice = String.format(dialerService.getStatusText(18), contactName(member.length() > 0 ? member : by));
                    dialerService.onGroupInfoUpdated(id, id, members, name, -1, -1);
                    dialerService.notifyGroupMembersUpdated(id);
                    break;
                default:
                    return;
            }
            // Every handled group change except a join is stored as a notice and shown as a
            // notification under the group name, or the id when the name is empty.
            groupNotice(id, notice);
            dialerService.showNotification(name.length() > 0 ? name : id, notice);
        }
    }

    /**
     * An interrupt ends the sleep early and sets the interrupt flag again, so the caller can still
     * see it.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
