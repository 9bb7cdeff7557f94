// Stand-in for the operator's VoIP switch (the host the app's SIPProvider and SmsSender talk to over
// UDP). This is a stand-in, not the real switch: it listens on 127.0.0.1 only, speaks the text protocol
// of stubs/protocol.md and SmsSender's binary SMS packet, and computes every answer from the data
// it holds: accounts (user, password, phone, balance, currency), rates by number prefix, PIN cards,
// groups, presence subscriptions and signups. Tests seed it (addAccount, setRate, addPinCard ...), look
// at what happened (requests, messages, smsLog, lastCall ...) and act as another account (placeCall,
// sendMessage, publishPresence ...).
package stubs;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class VoipSwitch {

    public static final int DEFAULT_PORT = 7060;
    /** SmsSender result codes. */
    public static final int SMS_SENT = 1025;
    public static final int SMS_NOT_SENT = 1026;

    /** Who answers calls to an account: the app registered for it, or the switch itself playing its phone. */
    public enum AnswerMode { APP, ANSWER, DECLINE, BUSY, RING }

    public enum CallState { TRYING, RINGING, CONNECTED, ENDED }

    // =====================================================================================
    // data the switch holds
    // =====================================================================================

    public static final class Account {
        public final String user;
        private volatile String password;
        private volatile String phone;
        private volatile BigDecimal balance;
        private volatile String currency;
        private volatile InetSocketAddress contact;
        private volatile long expiresAt;
        private volatile String status = "available";
        private volatile String note = "";
        private volatile int callLimit = 1;
        private volatile AnswerMode answerMode = AnswerMode.APP;
        private volatile long answerDelayMs = 1000L;
        private volatile String signupPin;
        private final List<String[]> queued = new ArrayList<>();

        Account(String user, String password, String phone, BigDecimal balance, String currency) {
            this.user = user;
            this.password = password == null ? "" : password;
            this.phone = phone == null ? "" : phone;
            this.balance = balance == null ? BigDecimal.ZERO : balance;
            this.currency = currency == null ? "" : currency;
        }

        public String password() { return password; }
        public String phone() { return phone; }
        public BigDecimal balance() { return balance; }
        public String status() { return status; }
        public String note() { return note; }
        /** The PIN of its last signup, null when it never signed up. */
        public String signupPin() { return signupPin; }
        /** Where a registered app for this account listens; null when not registered. */
        public InetSocketAddress contact() { return isRegistered() ? contact : null; }

        public boolean isRegistered() {
            return contact != null && System.currentTimeMillis() < expiresAt;
        }

        /** The status others see: the published one while registered (or played by the switch), else offline. */
        public String presence() {
            return isRegistered() || answerMode != AnswerMode.APP ? status : "offline";
        }

        public String balanceText() {
            return balance.setScale(2, RoundingMode.HALF_UP).toPlainString();
        }

        @Override
        public String toString() {
            return user + " (" + phone + ", " + balanceText() + " " + currency + (isRegistered() ? ", registered at " + contact : "") + ")";
        }
    }

    public static final class PinCard {
        public final String pin;
        public final String password;
        public final BigDecimal value;
        public final String currency;
        private volatile boolean used;

        PinCard(String pin, String password, BigDecimal value, String currency) {
            this.pin = pin;
            this.password = password;
            this.value = value;
            this.currency = currency;
        }
    }

    public static final class Group {
        public final String id;
        public final String owner;
        private volatile String name;
        private final Set<String> members = new LinkedHashSet<>();

        Group(String id, String owner, String name) {
            this.id = id;
            this.owner = owner;
            this.name = name;
        }

        public String name() { return name; }

        public synchronized List<String> members() { return new ArrayList<>(members); }

        synchronized String memberList() { return String.join(",", members); }
    }

    /** A message the switch relayed or delivered (sms: it came as an SmsSender packet). */
    public record Message(String from, String to, String group, String text, long timestamp, boolean sms) { }

    /** An SmsSender packet and the switch's answer (SMS_SENT / SMS_NOT_SENT). */
    public record Sms(String opCode, String from, String callerId, String to, String text, int result) { }

    /** A request the switch received (headers keyed in lower case). */
    public record Request(String method, String target, String from, Map<String, String> headers, String body,
                          InetSocketAddress source, long time) {
        public String header(String name) {
            String v = headers.get(name.toLowerCase(Locale.US));
            return v == null ? "" : v;
        }
    }

    public record VoiceCall(String phone, String pin) { }

    public static final class Call {
        public final String id;
        public final String caller;
        public final String callee;
        public final String dialed;
        public final String media;
        public final long createdAt = System.currentTimeMillis();
        private volatile CallState state = CallState.TRYING;
        private volatile int finalCode;
        private volatile long answeredAt;
        private volatile BigDecimal charge = BigDecimal.ZERO;
        private final List<String> dtmf = Collections.synchronizedList(new ArrayList<>());
        // wire state: null address = the switch plays that side
        InetSocketAddress callerAddr;
        Msg callerInvite;
        String lastToCaller;
        InetSocketAddress calleeAddr;
        ScheduledFuture<?> ringTimer;

        Call(String id, String caller, String callee, String dialed, String media) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.dialed = dialed;
            this.media = media;
        }

        public CallState state() { return state; }
        /** The final answer to the INVITE (200, 486, 603, 480 ...); 0 while none. */
        public int finalCode() { return finalCode; }
        public List<String> dtmf() { return new ArrayList<>(dtmf); }

        @Override
        public String toString() {
            return "call " + id + " " + caller + " -> " + callee + " " + state + (finalCode != 0 ? " " + finalCode : "");
        }
    }

    // =====================================================================================
    // state
    // =====================================================================================

    private final DatagramSocket socket;
    private final Thread receiver;
    private final ScheduledExecutorService timer;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger cseq = new AtomicInteger(1);

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final TreeMap<String, BigDecimal> rates = new TreeMap<>();
    private final Map<String, PinCard> pinCards = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    /** account -> (subscriber -> the name the subscriber used for it). */
    private final Map<String, Map<String, String>> subscribers = new HashMap<>();
    private final Map<String, String> devicePhones = new HashMap<>();
    private final Set<String> operators = new LinkedHashSet<>();

    private final List<Request> requests = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Sms> smsLog = new ArrayList<>();
    private final List<VoiceCall> voiceCalls = new ArrayList<>();

    /** answers already given, by source + Call-ID + CSeq, so a resent request is not done twice */
    private final Map<String, String> answered = new LinkedHashMap<>(64, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> e) {
            return size() > 2000;
        }
    };
    /** SMS answers already given, by source and packet, with the time they were given */
    private final Map<String, Object[]> smsAnswered = new LinkedHashMap<>(64, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object[]> e) {
            return size() > 500;
        }
    };
    /** the switch's own requests waiting for an answer, by Call-ID/CSeq number */
    private final Map<String, Outgoing> outgoing = new HashMap<>();

    private volatile BigDecimal signupCredit = new BigDecimal("5.00");
    private volatile String defaultCurrency = "USD";
    private volatile BigDecimal smsPrice = BigDecimal.ZERO;
    private volatile long ringTimeoutMs = 60000L;
    private volatile int registerExpiresMax = 3600;

    private VoipSwitch(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "voip-switch-timer");
            t.setDaemon(true);
            return t;
        });
        receiver = new Thread(this::receiveLoop, "voip-switch");
        receiver.setDaemon(true);
    }

    /** Starts on UDP {@code port} (0 = any free port), serving the operator codes of the data file. */
    public static VoipSwitch start(int port) {
        try {
            VoipSwitch s = new VoipSwitch(port);
            s.loadOperators(ProvisioningServer.findDataFile(ProvisioningServer.DATA_FILE));
            s.receiver.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("switch stand-in cannot listen on UDP port " + port, e);
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
        timer.shutdownNow();
    }

    private void loadOperators(Path file) throws IOException {
        if (file == null) return;
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        for (String key : p.stringPropertyNames()) {
            int dot = key.indexOf('.');
            if (dot > 0) operators.add(key.substring(0, dot));
        }
    }

    // =====================================================================================
    // seeding and settings (for tests and the launcher)
    // =====================================================================================

    public synchronized Account addAccount(String user, String password, String phone, String balance, String currency) {
        Account a = new Account(user, password, phone, new BigDecimal(balance), currency);
        accounts.put(user, a);
        changed();
        return a;
    }

    public synchronized void removeAccount(String user) {
        accounts.remove(user);
        changed();
    }

    /** An operator code the switch serves; with none at all, every code is served. */
    public synchronized void addOperator(String opCode) {
        operators.add(opCode);
    }

    public synchronized void setPassword(String user, String password) {
        need(user).password = password;
    }

    /** Calls the account may have at once (0 = every call refused with "call limit exceeded"). */
    public synchronized void setCallLimit(String user, int limit) {
        need(user).callLimit = limit;
    }

    /**
     * Lets the switch play this account's phone: ANSWER / DECLINE / BUSY after delayMs, RING until the
     * ring timeout; APP (default) = calls go to the app registered for it.
     */
    public synchronized void setAnswerMode(String user, AnswerMode mode, long delayMs) {
        Account a = need(user);
        a.answerMode = mode;
        a.answerDelayMs = delayMs;
    }

    /** Price per minute for numbers starting with prefix (digits). */
    public synchronized void setRate(String prefix, String perMinute) {
        rates.put(digits(prefix), new BigDecimal(perMinute));
    }

    public synchronized void removeRate(String prefix) {
        rates.remove(digits(prefix));
    }

    public synchronized PinCard addPinCard(String pin, String password, String value, String currency) {
        PinCard c = new PinCard(pin, password, new BigDecimal(value), currency);
        pinCards.put(pin, c);
        return c;
    }

    /** Marks a PIN card used (no longer valid). */
    public synchronized void usePinCard(String pin) {
        PinCard c = pinCards.get(pin);
        if (c != null) c.used = true;
    }

    /**
     * The host's part of SMS signup: the device SMS "IMEI:<unique id>" sent from phone number
     * {@code from} reached the switch's signup number.
     */
    public synchronized void receiveDeviceSms(String from, String text) {
        if (text != null && text.startsWith("IMEI:")) {
            devicePhones.put(text.substring(5).trim(), digits(from));
            changed();
        }
    }

    // =====================================================================================
    // what happened (for tests)
    // =====================================================================================

    public synchronized Account account(String user) { return accounts.get(user); }
    public synchronized List<Account> accounts() { return new ArrayList<>(accounts.values()); }
    public synchronized List<Request> requests() { return new ArrayList<>(requests); }
    public synchronized List<Message> messages() { return new ArrayList<>(messages); }
    public synchronized List<Sms> smsLog() { return new ArrayList<>(smsLog); }
    public synchronized Call call(String id) { return calls.get(id); }
    public synchronized Group group(String id) { return groups.get(id); }
    public synchronized List<Group> groups() { return new ArrayList<>(groups.values()); }
    public synchronized List<VoiceCall> voiceCalls() { return new ArrayList<>(voiceCalls); }

    public synchronized Call lastCall() {
        Call last = null;
        for (Call c : calls.values()) last = c;
        return last;
    }

    public synchronized Message lastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized Sms lastSms() {
        return smsLog.isEmpty() ? null : smsLog.get(smsLog.size() - 1);
    }

    /** The latest request of this method, or null. */
    public synchronized Request lastRequest(String method) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).method().equalsIgnoreCase(method)) return requests.get(i);
        }
        return null;
    }

    /** The accounts subscribed to {@code user}'s presence. */
    public synchronized Set<String> subscribersOf(String user) {
        Map<String, String> s = subscribers.get(user);
        return s == null ? Collections.emptySet() : new LinkedHashSet<>(s.keySet());
    }

    /** The accounts whose presence {@code subscriber} follows. */
    public synchronized Set<String> subscriptionsOf(String subscriber) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Map<String, String>> e : subscribers.entrySet()) {
            if (e.getValue().containsKey(subscriber)) out.add(e.getKey());
        }
        return out;
    }

    public synchronized void clearLog() {
        requests.clear();
        messages.clear();
        smsLog.clear();
        voiceCalls.clear();
    }

    /** Waits until condition holds (re-checked whenever the switch's state changes); false on timeout. */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (!condition.getAsBoolean()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    wait(Math.min(left, 200L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    // =====================================================================================
    // acting as another account (for tests)
    // =====================================================================================

    /** Account {@code from} calls {@code to} (a registered app); returns the call's id. */
    public synchronized String placeCall(String from, String to, String media) {
        Account caller = need(from);
        Account callee = find(to);
        if (callee == null) throw new IllegalArgumentException("no account " + to);
        String dialed = digits(to).length() > 0 ? digits(to) : digits(callee.phone);
        Call c = new Call(UUID.randomUUID().toString(), caller.user, callee.user, dialed, media == null ? "audio" : media);
        calls.put(c.id, c);
        if (callee.answerMode == AnswerMode.APP && !callee.isRegistered()) {
            c.finalCode = 480;
            finish(c);
        } else {
            ringCallee(c, callee);
        }
        changed();
        return c.id;
    }

    /** The switch-played side hangs up (BYE to the app side). */
    public synchronized void hangUp(String callId) {
        Call c = calls.get(callId);
        if (c == null || c.state == CallState.ENDED) return;
        String by = c.callerAddr == null ? c.caller : c.callee;
        endCall(c, by, true);
    }

    /** Account {@code from} sends a message to account {@code to}. */
    public synchronized void sendMessage(String from, String to, String text) {
        Account target = find(to);
        if (target == null) throw new IllegalArgumentException("no account " + to);
        long ts = System.currentTimeMillis();
        messages.add(new Message(from, target.user, "", text, ts, false));
        deliver(target, "MESSAGE", from, text, "Timestamp: " + ts);
        changed();
    }

    /** Account {@code from} (a member) sends a message to group {@code groupId}. */
    public synchronized void sendGroupMessage(String from, String groupId, String text) {
        Group g = groups.get(groupId);
        if (g == null) throw new IllegalArgumentException("no group " + groupId);
        relayGroupMessage(g, from, text, System.currentTimeMillis());
        changed();
    }

    /** Account {@code owner} creates a group; members are told (NOTIFY group create). */
    public synchronized Group createGroup(String owner, String groupId, String name, String... members) {
        Group g = new Group(groupId, owner, name);
        g.members.add(owner);
        for (String m : members) {
            Account a = find(m);
            if (a == null) throw new IllegalArgumentException("no account " + m);
            g.members.add(a.user);
        }
        groups.put(groupId, g);
        notifyGroup(g, owner, "create", null, g.members());
        changed();
        return g;
    }

    /** Account {@code user} publishes its presence; its subscribers are told. */
    public synchronized void publishPresence(String user, String status, String note) {
        Account a = need(user);
        a.status = status;
        a.note = note == null ? "" : note;
        notifyPresence(a);
        changed();
    }

    // =====================================================================================
    // the wire
    // =====================================================================================

    /** A parsed text message (request when method != null, else response). */
    static final class Msg {
        String method;
        String target = "";
        int code;
        String phrase = "";
        String callId = "";
        String cseqHeader = "";
        int cseq = -1;
        String body = "";
        final Map<String, String> headers = new LinkedHashMap<>();

        String header(String name) {
            String v = headers.get(name.toLowerCase(Locale.US));
            return v == null ? "" : v;
        }

        static Msg parse(String text) {
            Msg m = new Msg();
            int split = text.indexOf("\r\n\r\n");
            String head = split < 0 ? text : text.substring(0, split);
            m.body = split < 0 ? "" : text.substring(split + 4);
            String[] lines = head.split("\r?\n");
            String[] first = lines[0].trim().split(" ", 3);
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
                m.target = first.length > 2 || !first[1].startsWith("SIP/") ? first[1] : "";
            }
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    m.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim());
                }
            }
            m.callId = m.header("Call-ID");
            m.cseqHeader = m.header("CSeq");
            try {
                m.cseq = Integer.parseInt(m.cseqHeader.split(" ")[0].trim());
            } catch (NumberFormatException e) {
                m.cseq = -1;
            }
            String len = m.header("Content-Length");
            if (len.length() > 0) {
                try {
                    byte[] b = m.body.getBytes(StandardCharsets.UTF_8);
                    m.body = new String(b, 0, Math.max(0, Math.min(Integer.parseInt(len), b.length)), StandardCharsets.UTF_8);
                } catch (NumberFormatException ignored) {
                    // the whole rest is the body
                }
            }
            return m;
        }
    }

    /** One of the switch's own requests, resent up to 3 times, 2 s apart, until answered. */
    private final class Outgoing {
        final String key;
        final String text;
        final InetSocketAddress to;
        final Consumer<Msg> onAnswer;
        final Runnable onNoAnswer;
        int sends;
        boolean heard;
        ScheduledFuture<?> next;

        Outgoing(String key, String text, InetSocketAddress to, Consumer<Msg> onAnswer, Runnable onNoAnswer) {
            this.key = key;
            this.text = text;
            this.to = to;
            this.onAnswer = onAnswer;
            this.onNoAnswer = onNoAnswer;
        }

        void fire() {
            synchronized (VoipSwitch.this) {
                if (heard || !outgoing.containsKey(key)) return;
                if (sends >= 3) {
                    outgoing.remove(key);
                    if (onNoAnswer != null) onNoAnswer.run();
                    changed();
                    return;
                }
                sends++;
                sendText(text, to);
                next = timer.schedule(this::fire, 2, TimeUnit.SECONDS);
            }
        }
    }

    private void receiveLoop() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (p.getLength() == 0) continue;
                InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
                byte[] data = Arrays.copyOf(p.getData(), p.getLength());
                synchronized (this) {
                    if ((data[0] & 0xff) == 0x01) {
                        onSms(data, from);
                    } else {
                        Msg m = Msg.parse(new String(data, StandardCharsets.UTF_8));
                        if (m != null) {
                            if (m.method == null) onResponse(m);
                            else onRequest(m, from);
                        }
                    }
                    changed();
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.err.println("voip switch stand-in: " + e);
                }
            }
        }
    }

    private void changed() {
        synchronized (this) {
            notifyAll();
        }
    }

    private void sendText(String text, InetSocketAddress to) {
        sendBytes(text.getBytes(StandardCharsets.UTF_8), to);
    }

    private void sendBytes(byte[] data, InetSocketAddress to) {
        if (to == null || socket.isClosed()) return;
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            System.err.println("voip switch stand-in: cannot send to " + to + ": " + e);
        }
    }

    private static String response(Msg req, int code, String phrase, String... extra) {
        StringBuilder sb = new StringBuilder();
        sb.append("SIP/2.0 ").append(code).append(' ').append(phrase).append("\r\n");
        sb.append("CSeq: ").append(req.cseqHeader).append("\r\n");
        sb.append("Call-ID: ").append(req.callId).append("\r\n");
        for (String h : extra) {
            if (h != null) sb.append(h).append("\r\n");
        }
        sb.append("Content-Length: 0\r\n\r\n");
        return sb.toString();
    }

    private static String reason(int code, String text) {
        return "Reason: SIP;cause=" + code + ";text=\"" + text + "\"";
    }

    /** Answers a request (and remembers the answer for a resend of it). */
    private void answer(Msg req, InetSocketAddress to, int code, String phrase, String... extra) {
        String text = response(req, code, phrase, extra);
        answered.put(to + "|" + req.callId + "|" + req.cseqHeader, text);
        sendText(text, to);
    }

    private void refuse(Msg req, InetSocketAddress to, int code, String phrase, String why) {
        answer(req, to, code, phrase, reason(code, why));
    }

    /** A request of the switch to an account's app, resent until answered. */
    private void sendTo(Account to, String method, String from, String callId, String body, String... extra) {
        sendRequest(to.contact(), method, to.user, from, callId, body, null, null, extra);
    }

    private void sendRequest(InetSocketAddress addr, String method, String target, String from, String callId,
                             String body, Consumer<Msg> onAnswer, Runnable onNoAnswer, String... extra) {
        if (addr == null) return;
        int seq = cseq.getAndIncrement();
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(target).append(" SIP/2.0\r\n");
        sb.append("From: ").append(from).append("\r\n");
        sb.append("CSeq: ").append(seq).append(' ').append(method).append("\r\n");
        sb.append("Call-ID: ").append(callId).append("\r\n");
        for (String h : extra) {
            if (h != null) sb.append(h).append("\r\n");
        }
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        sb.append("Content-Length: ").append(b.length).append("\r\n\r\n");
        if (body != null) sb.append(body);
        String key = callId + "/" + seq;
        Outgoing o = new Outgoing(key, sb.toString(), addr, onAnswer, onNoAnswer);
        outgoing.put(key, o);
        o.fire();
    }

    /** Sends now to a registered app, or keeps it for the account's next registration. */
    private void deliver(Account to, String method, String from, String body, String... extra) {
        if (to.isRegistered()) {
            sendTo(to, method, from, UUID.randomUUID().toString(), body, extra);
        } else if (to.answerMode == AnswerMode.APP) {
            String[] item = new String[extra.length + 3];
            item[0] = method;
            item[1] = from;
            item[2] = body;
            System.arraycopy(extra, 0, item, 3, extra.length);
            to.queued.add(item);
        }
    }

    private void flushQueue(Account a) {
        List<String[]> items = new ArrayList<>(a.queued);
        a.queued.clear();
        for (String[] item : items) {
            sendTo(a, item[0], item[1], UUID.randomUUID().toString(), item[2], Arrays.copyOfRange(item, 3, item.length));
        }
    }

    private void onResponse(Msg m) {
        Outgoing o = outgoing.get(m.callId + "/" + m.cseq);
        if (o == null) return;
        o.heard = true;
        if (o.next != null) o.next.cancel(false);
        if (m.code >= 200) outgoing.remove(o.key);
        if (o.onAnswer != null) o.onAnswer.accept(m);
    }

    private void onRequest(Msg m, InetSocketAddress from) {
        String done = answered.get(from + "|" + m.callId + "|" + m.cseqHeader);
        if (done != null) {
            sendText(done, from);
            return;
        }
        requests.add(new Request(m.method, m.target, m.header("From"), Collections.unmodifiableMap(new LinkedHashMap<>(m.headers)),
                m.body, from, System.currentTimeMillis()));
        if (requests.size() > 5000) requests.remove(0);
        switch (m.method) {
            case "REGISTER":
                onRegister(m, from);
                return;
            case "SIGNUP":
                onSignup(m, from);
                return;
            case "CHECKPIN":
                onCheckPin(m, from);
                return;
            default:
                break;
        }
        Account a = authenticate(m);
        if (a == null) {
            refuse(m, from, 403, "Forbidden", "Wrong user name or password");
            return;
        }
        switch (m.method) {
            case "RATE":
                onRate(m, from);
                break;
            case "INVITE":
                onInvite(m, from, a);
                break;
            case "BYE":
                onBye(m, from, a);
                break;
            case "INFO":
                onInfo(m, from, a);
                break;
            case "MESSAGE":
                onMessage(m, from, a);
                break;
            case "GROUP":
                onGroup(m, from, a);
                break;
            case "PUBLISH":
                onPublish(m, from, a);
                break;
            case "SUBSCRIBE":
                onSubscribe(m, from, a);
                break;
            default:
                refuse(m, from, 400, "Bad Request", "Unknown request " + m.method);
                break;
        }
    }

    private Account authenticate(Msg m) {
        Account a = accounts.get(m.header("From"));
        if (a == null || a.password.length() == 0 || !a.password.equals(m.header("Password"))) return null;
        return a;
    }

    // ---- registration, rates ----

    private void onRegister(Msg m, InetSocketAddress from) {
        String op = m.target.length() > 0 ? m.target : m.header("Op");
        if (!operators.isEmpty() && !operators.contains(op)) {
            refuse(m, from, 404, "Not Found", "Unknown operator " + op);
            return;
        }
        Account a = authenticate(m);
        if (a == null) {
            refuse(m, from, 403, "Forbidden", "Wrong user name or password");
            return;
        }
        int expires = 60;
        try {
            expires = Integer.parseInt(m.header("Expires"));
        } catch (NumberFormatException ignored) {
            // default 60
        }
        expires = Math.max(0, Math.min(expires, registerExpiresMax));
        boolean wasRegistered = a.isRegistered();
        if (expires > 0) {
            a.contact = from;
            a.expiresAt = System.currentTimeMillis() + expires * 1000L;
        } else {
            a.contact = null;
            a.expiresAt = 0;
        }
        answer(m, from, 200, "OK", "Expires: " + expires, "Balance: " + a.balanceText(), "Currency: " + a.currency,
                "Caller-ID: " + (a.phone.length() > 0 ? a.phone : a.user));
        if (expires > 0) {
            flushQueue(a);
        }
        if (wasRegistered != a.isRegistered()) {
            notifyPresence(a);
        }
    }

    private void onRate(Msg m, InetSocketAddress from) {
        String number = digits(m.target);
        BigDecimal r = rate(number);
        if (r == null) {
            refuse(m, from, 404, "Not Found", "No rate for " + number);
        } else {
            answer(m, from, 200, "OK", "Rate: " + r.toPlainString());
        }
    }

    private BigDecimal rate(String number) {
        for (int n = number.length(); n > 0; n--) {
            BigDecimal r = rates.get(number.substring(0, n));
            if (r != null) return r;
        }
        return rates.get("");
    }

    // ---- calls ----

    private int activeCallsOf(String user) {
        int n = 0;
        for (Call c : calls.values()) {
            if (c.state != CallState.ENDED && (c.caller.equals(user) || c.callee.equals(user))) n++;
        }
        return n;
    }

    private void onInvite(Msg m, InetSocketAddress from, Account a) {
        Call running = calls.get(m.callId);
        if (running != null) {
            // a resent INVITE: repeat the last answer
            if (running.lastToCaller != null) sendText(running.lastToCaller, from);
            return;
        }
        Account callee = find(m.target);
        if (callee == null) {
            refuse(m, from, 404, "Not Found", "Unknown number " + m.target);
            return;
        }
        if (callee == a) {
            refuse(m, from, 403, "Forbidden", "You cannot call yourself");
            return;
        }
        if (activeCallsOf(a.user) >= a.callLimit) {
            refuse(m, from, 403, "Forbidden", "call limit exceeded");
            return;
        }
        if (a.balance.signum() <= 0) {
            refuse(m, from, 402, "Payment Required", "Insufficient balance");
            return;
        }
        if (callee.answerMode == AnswerMode.APP && !callee.isRegistered()) {
            refuse(m, from, 480, "Temporarily Unavailable", callee.user + " is not available");
            return;
        }
        if (activeCallsOf(callee.user) > 0) {
            refuse(m, from, 486, "Busy Here", callee.user + " is busy");
            return;
        }
        String media = m.header("Media").length() > 0 ? m.header("Media") : "audio";
        String dialed = digits(m.target).length() > 0 ? digits(m.target) : digits(callee.phone);
        Call c = new Call(m.callId, a.user, callee.user, dialed, media);
        c.callerAddr = from;
        c.callerInvite = m;
        calls.put(c.id, c);
        toCaller(c, 100, "Trying");
        ringCallee(c, callee);
    }

    /** Rings the callee: its app (INVITE) or the switch playing it (answer mode). */
    private void ringCallee(Call c, Account callee) {
        long timeout = ringTimeoutMs;
        c.ringTimer = timer.schedule(() -> {
            synchronized (VoipSwitch.this) {
                if (c.state == CallState.TRYING || c.state == CallState.RINGING) {
                    toCaller(c, 480, "Temporarily Unavailable", reason(480, "No answer"));
                    c.finalCode = 480;
                    byeTo(c, false, "switch");
                    finish(c);
                }
            }
        }, timeout, TimeUnit.MILLISECONDS);
        if (callee.answerMode != AnswerMode.APP) {
            calleeAnswered(c, 180, "Ringing");
            AnswerMode mode = callee.answerMode;
            if (mode == AnswerMode.RING) return;
            timer.schedule(() -> {
                synchronized (VoipSwitch.this) {
                    if (c.state != CallState.RINGING) return;
                    if (mode == AnswerMode.ANSWER) calleeAnswered(c, 200, "OK");
                    else if (mode == AnswerMode.DECLINE) calleeAnswered(c, 603, "Decline");
                    else calleeAnswered(c, 486, "Busy Here");
                    changed();
                }
            }, callee.answerDelayMs, TimeUnit.MILLISECONDS);
            return;
        }
        c.calleeAddr = callee.contact();
        sendRequest(c.calleeAddr, "INVITE", callee.user, c.caller, c.id, null,
                r -> calleeAnswered(c, r.code, r.phrase),
                () -> {
                    if (c.state == CallState.TRYING) {
                        toCaller(c, 480, "Temporarily Unavailable", reason(480, c.callee + " does not answer"));
                        c.finalCode = 480;
                        finish(c);
                    }
                },
                "Media: " + c.media);
    }

    private void calleeAnswered(Call c, int code, String phrase) {
        if (c.state == CallState.ENDED) return;
        if (code == 100) return;
        if (code < 200) {
            if (c.state == CallState.TRYING) {
                c.state = CallState.RINGING;
                toCaller(c, 180, phrase.length() > 0 ? phrase : "Ringing");
            }
        } else if (code < 300) {
            if (c.state != CallState.CONNECTED) {
                c.state = CallState.CONNECTED;
                c.finalCode = 200;
                c.answeredAt = System.currentTimeMillis();
                if (c.ringTimer != null) c.ringTimer.cancel(false);
                toCaller(c, 200, "OK");
            }
        } else {
            c.finalCode = code;
            String why = code == 486 ? c.callee + " is busy" : code == 603 ? c.callee + " declined the call" : phrase;
            toCaller(c, code, phrase, reason(code, why));
            finish(c);
        }
        changed();
    }

    /** An answer to the caller's INVITE (or, for a switch-played caller, only the state). */
    private void toCaller(Call c, int code, String phrase, String... extra) {
        if (c.callerAddr == null || c.callerInvite == null) return;
        String text = response(c.callerInvite, code, phrase, extra);
        c.lastToCaller = text;
        sendText(text, c.callerAddr);
    }

    private void onBye(Msg m, InetSocketAddress from, Account a) {
        Call c = calls.get(m.callId);
        if (c != null && c.state != CallState.ENDED && (a.user.equals(c.caller) || a.user.equals(c.callee))) {
            if (a.user.equals(c.callee) && c.state != CallState.CONNECTED) {
                // the callee gives up before answering: the caller hears a decline
                c.finalCode = 603;
                toCaller(c, 603, "Decline", reason(603, c.callee + " declined the call"));
                finish(c);
            } else {
                endCall(c, a.user, false);
            }
        }
        answer(m, from, 200, "OK", "Balance: " + a.balanceText(), "Currency: " + a.currency);
    }

    /** Ends a call on behalf of account {@code by}: charges a connected call, BYE to the other side. */
    private void endCall(Call c, String by, boolean fromSwitch) {
        boolean byCaller = by.equals(c.caller);
        if (c.state == CallState.CONNECTED) {
            charge(c);
        } else if (byCaller && c.callerAddr != null && !fromSwitch) {
            c.finalCode = 487;
        }
        byeTo(c, !byCaller, by);
        finish(c);
    }

    /** BYE to one side's app (toCaller true: the caller), when that side is an app. */
    private void byeTo(Call c, boolean toCaller, String from) {
        Account target = accounts.get(toCaller ? c.caller : c.callee);
        InetSocketAddress addr = toCaller ? c.callerAddr : c.calleeAddr;
        if (target != null && addr != null) {
            sendRequest(addr, "BYE", target.user, from, c.id, null, null, null);
        }
    }

    private void charge(Call c) {
        Account payer = accounts.get(c.caller);
        BigDecimal r = rate(c.dialed);
        if (payer == null || r == null) return;
        long seconds = Math.max(1L, (System.currentTimeMillis() - c.answeredAt + 999L) / 1000L);
        long minutes = (seconds + 59L) / 60L;
        c.charge = r.multiply(BigDecimal.valueOf(minutes));
        payer.balance = payer.balance.subtract(c.charge).max(BigDecimal.ZERO);
    }

    private void finish(Call c) {
        c.state = CallState.ENDED;
        if (c.ringTimer != null) c.ringTimer.cancel(false);
        changed();
    }

    private void onInfo(Msg m, InetSocketAddress from, Account a) {
        Call c = calls.get(m.callId);
        answer(m, from, 200, "OK");
        if (c == null || c.state != CallState.CONNECTED) return;
        String signal = m.header("Signal");
        c.dtmf.add(signal);
        boolean toCallee = a.user.equals(c.caller);
        InetSocketAddress addr = toCallee ? c.calleeAddr : c.callerAddr;
        sendRequest(addr, "INFO", toCallee ? c.callee : c.caller, a.user, c.id, null, null, null, "Signal: " + signal);
    }

    // ---- messages and groups ----

    private void onMessage(Msg m, InetSocketAddress from, Account a) {
        long ts = System.currentTimeMillis();
        try {
            ts = Long.parseLong(m.header("Timestamp"));
        } catch (NumberFormatException ignored) {
            // the switch's time
        }
        String groupId = m.header("Group");
        if (groupId.length() > 0) {
            Group g = groups.get(groupId);
            if (g == null) {
                refuse(m, from, 404, "Not Found", "No such group " + groupId);
                return;
            }
            if (!g.members.contains(a.user)) {
                refuse(m, from, 403, "Forbidden", "You are not a member of " + g.name);
                return;
            }
            answer(m, from, 200, "OK");
            relayGroupMessage(g, a.user, m.body, ts);
            return;
        }
        Account to = find(m.target);
        if (to == null) {
            refuse(m, from, 404, "Not Found", "Unknown account " + m.target);
            return;
        }
        answer(m, from, 200, "OK");
        messages.add(new Message(a.user, to.user, "", m.body, ts, false));
        deliver(to, "MESSAGE", a.user, m.body, "Timestamp: " + ts);
    }

    private void relayGroupMessage(Group g, String sender, String text, long ts) {
        messages.add(new Message(sender, g.id, g.id, text, ts, false));
        for (String member : g.members()) {
            Account to = accounts.get(member);
            if (to != null && !member.equals(sender)) {
                deliver(to, "MESSAGE", sender, text, "Timestamp: " + ts, "Group: " + g.id,
                        "Group-Name: " + g.name, "Members: " + g.memberList());
            }
        }
    }

    private void onGroup(Msg m, InetSocketAddress from, Account a) {
        String action = m.header("Action").toLowerCase(Locale.US);
        String id = m.target;
        Group g = groups.get(id);
        if (action.equals("create")) {
            if (g != null) {
                refuse(m, from, 403, "Forbidden", "Group " + id + " exists");
                return;
            }
            String name = m.header("Group-Name");
            g = new Group(id, a.user, name.length() > 0 ? name : id);
            g.members.add(a.user);
            for (String member : m.header("Members").split(",")) {
                if (member.trim().length() == 0) continue;
                Account b = find(member.trim());
                if (b == null) {
                    refuse(m, from, 404, "Not Found", "Unknown account " + member.trim());
                    return;
                }
                g.members.add(b.user);
            }
            groups.put(id, g);
            answer(m, from, 200, "OK", "Group-Name: " + g.name, "Members: " + g.memberList());
            notifyGroup(g, a.user, "create", null, g.members());
            return;
        }
        if (g == null) {
            refuse(m, from, 404, "Not Found", "No such group " + id);
            return;
        }
        if (!g.members.contains(a.user)) {
            refuse(m, from, 403, "Forbidden", "You are not a member of " + g.name);
            return;
        }
        String arg = action.equals("rename") ? m.header("Group-Name") : m.header("Member");
        applyGroupChange(g, a.user, action, arg, m, from);
    }

    /**
     * rename / add / remove / leave by account {@code by}; answers {@code req} when given. Returns
     * null when done, else the reason it was refused.
     */
    private String applyGroupChange(Group g, String by, String action, String arg, Msg req, InetSocketAddress from) {
        List<String> before = g.members();
        String member = null;
        switch (action) {
            case "rename":
                if (arg == null || arg.trim().length() == 0) return refuseGroup(req, from, 400, "Bad Request", "No group name");
                g.name = arg.trim();
                break;
            case "add": {
                Account b = find(arg);
                if (b == null) return refuseGroup(req, from, 404, "Not Found", "Unknown account " + arg);
                member = b.user;
                synchronized (g) {
                    g.members.add(member);
                }
                break;
            }
            case "remove":
            case "leave": {
                Account b = action.equals("leave") ? accounts.get(by) : find(arg);
                if (b == null || !before.contains(b.user)) {
                    return refuseGroup(req, from, 404, "Not Found", arg + " is not a member of " + g.name);
                }
                member = b.user;
                if (member.equals(by)) action = "leave";
                synchronized (g) {
                    g.members.remove(member);
                }
                break;
            }
            default:
                return refuseGroup(req, from, 400, "Bad Request", "Unknown group action " + action);
        }
        if (req != null) {
            answer(req, from, 200, "OK", "Group-Name: " + g.name, "Members: " + g.memberList());
        }
        Set<String> told = new LinkedHashSet<>(before);
        told.addAll(g.members());
        if (action.equals("leave")) told.remove(member);
        notifyGroup(g, by, action, member, new ArrayList<>(told));
        if (g.members().isEmpty()) groups.remove(g.id);
        return null;
    }

    private String refuseGroup(Msg req, InetSocketAddress from, int code, String phrase, String why) {
        if (req != null) refuse(req, from, code, phrase, why);
        return why;
    }

    /** NOTIFY group to each of {@code to} but the account that made the change. */
    private void notifyGroup(Group g, String by, String action, String member, List<String> to) {
        for (String user : to) {
            Account a = accounts.get(user);
            if (a == null || user.equals(by)) continue;
            deliver(a, "NOTIFY", by, null, "Event: group", "Group: " + g.id, "Action: " + action, "By: " + by,
                    member == null ? null : "Member: " + member, "Group-Name: " + g.name, "Members: " + g.memberList());
        }
    }

    // ---- presence ----

    private void onPublish(Msg m, InetSocketAddress from, Account a) {
        String status = m.header("Status").toLowerCase(Locale.US);
        if (!Arrays.asList("available", "away", "busy", "offline").contains(status)) {
            refuse(m, from, 400, "Bad Request", "Unknown status " + m.header("Status"));
            return;
        }
        a.status = status;
        a.note = m.header("Note");
        answer(m, from, 200, "OK");
        notifyPresence(a);
    }

    private void onSubscribe(Msg m, InetSocketAddress from, Account a) {
        Account contact = find(m.target);
        if (contact == null) {
            refuse(m, from, 404, "Not Found", "Unknown account " + m.target);
            return;
        }
        int expires = 3600;
        try {
            expires = Integer.parseInt(m.header("Expires"));
        } catch (NumberFormatException ignored) {
            // subscribe
        }
        if (expires > 0) {
            subscribers.computeIfAbsent(contact.user, k -> new LinkedHashMap<>()).put(a.user, m.target);
            answer(m, from, 200, "OK", "Expires: " + expires);
            notifyPresenceTo(a, contact, m.target);
        } else {
            Map<String, String> s = subscribers.get(contact.user);
            if (s != null) s.remove(a.user);
            answer(m, from, 200, "OK", "Expires: 0");
        }
    }

    private void notifyPresence(Account a) {
        Map<String, String> s = subscribers.get(a.user);
        if (s == null) return;
        for (Map.Entry<String, String> e : s.entrySet()) {
            Account subscriber = accounts.get(e.getKey());
            if (subscriber != null) notifyPresenceTo(subscriber, a, e.getValue());
        }
    }

    private void notifyPresenceTo(Account subscriber, Account contact, String asNamed) {
        if (!subscriber.isRegistered()) return;
        sendTo(subscriber, "NOTIFY", contact.user, UUID.randomUUID().toString(), null, "Event: presence",
                "User: " + asNamed, "Status: " + contact.presence(), "Note: " + contact.note);
    }

    // ---- signup and PIN cards ----

    private void onSignup(Msg m, InetSocketAddress from) {
        String type = m.header("Request");
        String device = m.header("Device");
        String phone = digits(m.target);
        switch (type) {
            case "100": {
                String fromSms = devicePhones.get(device);
                if (device.length() > 0 && fromSms != null) phone = fromSms;
                if (phone.length() == 0) {
                    answer(m, from, 202, "Accepted");
                    return;
                }
                if (phone.length() < 6 || phone.length() > 15) {
                    refuse(m, from, 400, "Bad Request", "Invalid number " + phone);
                    return;
                }
                Account a = find(phone);
                if (a == null) {
                    a = new Account(phone, "", "+" + phone, signupCredit, defaultCurrency);
                    accounts.put(a.user, a);
                }
                if (a.signupPin == null) {
                    a.signupPin = String.valueOf(1000 + random.nextInt(9000));
                }
                answer(m, from, 200, "OK", "User: " + a.user, "Phone: " + a.phone, "Pin: " + a.signupPin);
                return;
            }
            case "101": {
                Account a = signupAccount(phone, device);
                if (a == null) {
                    refuse(m, from, 403, "Forbidden", "No signup for this number");
                } else if (!a.signupPin.equals(m.header("Pin"))) {
                    refuse(m, from, 403, "Forbidden", "Wrong PIN");
                } else {
                    a.password = a.signupPin;
                    answer(m, from, 200, "OK", "User: " + a.user);
                }
                return;
            }
            case "102": {
                Account a = signupAccount(phone, device);
                if (a == null) {
                    refuse(m, from, 404, "Not Found", "No signup for this number");
                } else {
                    voiceCalls.add(new VoiceCall(a.phone, a.signupPin));
                    answer(m, from, 200, "OK");
                }
                return;
            }
            default:
                refuse(m, from, 400, "Bad Request", "Unknown signup request " + type);
        }
    }

    private Account signupAccount(String phone, String device) {
        Account a = phone.length() > 0 ? find(phone) : null;
        if (a == null && devicePhones.get(device) != null) a = find(devicePhones.get(device));
        return a == null || a.signupPin == null ? null : a;
    }

    private void onCheckPin(Msg m, InetSocketAddress from) {
        PinCard c = pinCards.get(m.target);
        if (c == null) {
            refuse(m, from, 403, "Forbidden", "Unknown PIN");
        } else if (!c.password.equals(m.header("Pin-Password"))) {
            refuse(m, from, 403, "Forbidden", "Wrong PIN password");
        } else if (c.used) {
            refuse(m, from, 403, "Forbidden", "PIN already used");
        } else {
            // the card becomes an account: its number and password are what the app registers with
            usePinCard(c.pin);
            accounts.put(c.pin, new Account(c.pin, c.password, "", c.value, c.currency));
            answer(m, from, 200, "OK", "User: " + c.pin);
        }
    }

    // =====================================================================================
    // SMS: SmsSender's binary packet
    // =====================================================================================

    private void onSms(byte[] data, InetSocketAddress from) {
        if (data.length < 4 || (data[1] & 0xff) != 0x01) return;
        String key = from + "|" + Arrays.hashCode(data) + "|" + data.length;
        Object[] done = smsAnswered.get(key);
        if (done != null && System.currentTimeMillis() - (Long) done[1] < 15000L) {
            // the same packet resent (SmsSender tries 3 times, 3 s apart): the same answer
            sendBytes((byte[]) done[0], from);
            return;
        }
        int end = Math.min(data.length, 4 + ((data[2] & 0xff) << 8 | (data[3] & 0xff)));
        Map<Integer, String> tlv = new HashMap<>();
        for (int i = 4; i + 4 <= end; ) {
            int type = (data[i] & 0xff) << 8 | (data[i + 1] & 0xff);
            int len = (data[i + 2] & 0xff) << 8 | (data[i + 3] & 0xff);
            i += 4;
            if (len > end - i) break;
            tlv.put(type, new String(data, i, len, StandardCharsets.UTF_8));
            i += len;
        }
        String op = tlv.getOrDefault(0x0104, "");
        String user = tlv.getOrDefault(0x0105, "");
        String password = tlv.get(0x0107);
        String callerId = tlv.getOrDefault(0x0106, "");
        String to = tlv.getOrDefault(0x0102, "");
        String text = tlv.getOrDefault(0x0103, "");
        Account a = accounts.get(user);
        String number = digits(to);
        boolean ok = a != null && a.isRegistered()
                && (password == null || password.equals(a.password))
                && number.length() >= 3 && number.length() <= 20
                && text.length() > 0
                && a.balance.compareTo(smsPrice) >= 0;
        int result = ok ? SMS_SENT : SMS_NOT_SENT;
        smsLog.add(new Sms(op, user, callerId, to, text, result));
        if (ok) {
            a.balance = a.balance.subtract(smsPrice);
            Account target = find(to);
            if (target != null) {
                long ts = System.currentTimeMillis();
                messages.add(new Message(a.user, target.user, "", text, ts, true));
                deliver(target, "MESSAGE", a.user, text, "Timestamp: " + ts);
            }
        }
        byte[] dest = to.getBytes(StandardCharsets.UTF_8);
        byte[] reply = new byte[2 + 4 + dest.length];
        reply[0] = (byte) (result >> 8);
        reply[1] = (byte) result;
        reply[2] = 0x01;
        reply[3] = 0x02;
        reply[4] = (byte) (dest.length >> 8);
        reply[5] = (byte) dest.length;
        System.arraycopy(dest, 0, reply, 6, dest.length);
        smsAnswered.put(key, new Object[] {reply, System.currentTimeMillis()});
        sendBytes(reply, from);
    }

    // =====================================================================================
    // helpers
    // =====================================================================================

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private Account need(String user) {
        Account a = accounts.get(user);
        if (a == null) throw new IllegalArgumentException("no account " + user);
        return a;
    }

    /** By account name, else by the digits of its name or phone (leading zeros ignored). */
    private Account find(String nameOrNumber) {
        if (nameOrNumber == null || nameOrNumber.trim().length() == 0) return null;
        Account a = accounts.get(nameOrNumber.trim());
        if (a != null) return a;
        String d = digits(nameOrNumber).replaceFirst("^0+", "");
        if (d.length() == 0) return null;
        for (Account b : accounts.values()) {
            if (d.equals(digits(b.user).replaceFirst("^0+", "")) || d.equals(digits(b.phone).replaceFirst("^0+", ""))) {
                return b;
            }
        }
        return null;
    }
}
