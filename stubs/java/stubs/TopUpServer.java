// Stand-in for the mobile top-up server (the host at the provisioning answer's serverAddress host:port,
// which the app reaches as SIPProvider.serverAddress through topup/TopUpEngine). This is a stand-in,
// not the real server: it listens on 127.0.0.1 only and computes its answers from what it holds -
// accounts with balances, operators with their number prefixes, rates and products, and the top-ups
// made (stubs/data/topup.properties).
//
// Wire format (shared with topup/TopUpMessage): TCP; a frame is a 4-byte big-endian length N and N
// bytes of body; the body is a 2-byte message type, then fields: 2-byte tag, 2-byte length L, L bytes
// of UTF-8 text (numbers as decimal text). Tags may repeat (lists, in order). Replies carry the type
// of the request.
//   265 sign-in    771 user, 769 device id, 770 E(user + deviceId + key)
//                  -> 776 result, 775 session id, 777 account id, 779 balance, 780 currency,
//                     {799 operator id, 800 name} x n
//   267 operator   769, 770 E(accountId + deviceId + key), 799 operator id
//                  -> 776, {799, 800} of that operator, {803 amount id, 804 label, 805 min, 806 max,
//                     802 operator id} x n
//   268 amount     774 amount, 802 operator id, 803 amount id, 769, 770 -> 776, 778 message,
//                  774 amount, 783 cost, 780 currency, 779 balance
//   269 top-up     802 operator id, 773 number, 774 amount, 769, 770 -> 776, 778, 781 request id,
//                  782 status (1 done, 0 failed, 2 pending), 773, 774, 779 balance
//   270 status     {784 request id} x n, 769 -> 776, {781 request id, 782 status} x n
//   271 sign-off   769, 770 H(sessionId + deviceId + key) -> 776; the server closes the connection
// key = H(user + ":" + password), never sent; H = SHA-256 as lower-case hex; E = AES-128/CBC/PKCS5
// under the first 16 bytes of SHA-256(key), random 16-byte IV in front, Base64.
// Result codes (776): 0 accepted, 1 bad login / proof, 2 not signed in, 3 balance too low, 4 amount too
// low, 5 amount too high, 6 operator not available, 7 number not served by the operator, 8 bad request.
// A top-up is charged amount x the operator's rate; it stays pending for settle.millis, then is done
// (or failed and refunded for the numbers in failing.numbers).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TopUpServer {

    public static final String DATA_FILE = "topup.properties";

    static final int SIGN_IN = 265, OPERATOR = 267, AMOUNT = 268, TOP_UP = 269, CHECK_STATUS = 270, SIGN_OFF = 271;
    static final int OK = 0, BAD_LOGIN = 1, NOT_SIGNED_IN = 2, LOW_BALANCE = 3, TOO_LOW = 4, TOO_HIGH = 5,
            UNAVAILABLE = 6, BAD_NUMBER = 7, BAD_REQUEST = 8;
    public static final int PENDING = 2, DONE = 1, FAILED = 0;

    /** An account: the dialer's user name and password, its balance. */
    public static final class Account {
        final String user;
        final String password;
        final String accountId;
        final String currency;
        BigDecimal balance;

        Account(String user, String password, String accountId, BigDecimal balance, String currency) {
            this.user = user;
            this.password = password;
            this.accountId = accountId;
            this.balance = balance;
            this.currency = currency;
        }

        String key() {
            return sha256Hex(user + ":" + password);
        }
    }

    /** An operator: number prefixes (digits), charge per unit of amount, products. */
    public static final class Operator {
        final int id;
        final String name;
        final List<String> prefixes;
        final BigDecimal rate;
        final boolean available;
        final List<Product> products = new CopyOnWriteArrayList<>();

        Operator(int id, String name, List<String> prefixes, BigDecimal rate, boolean available) {
            this.id = id;
            this.name = name;
            this.prefixes = prefixes;
            this.rate = rate;
            this.available = available;
        }

        boolean serves(String number) {
            String digits = number.replaceAll("[^0-9]", "");
            for (String prefix : prefixes) {
                if (!prefix.isEmpty() && digits.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** A product of an operator; minimum = maximum is a fixed price. */
    public static final class Product {
        final int id;
        final String label;
        final BigDecimal minimum;
        final BigDecimal maximum;

        Product(int id, String label, BigDecimal minimum, BigDecimal maximum) {
            this.id = id;
            this.label = label;
            this.minimum = minimum;
            this.maximum = maximum;
        }
    }

    /** A top-up made. */
    public static final class TopUp {
        public final int requestId;
        public final String user;
        public final int operatorId;
        public final String number;
        public final String amount;
        final BigDecimal cost;
        final long madeAt;
        final boolean fails;
        private int status = PENDING;

        TopUp(int requestId, String user, int operatorId, String number, String amount, BigDecimal cost, long madeAt, boolean fails) {
            this.requestId = requestId;
            this.user = user;
            this.operatorId = operatorId;
            this.number = number;
            this.amount = amount;
            this.cost = cost;
            this.madeAt = madeAt;
            this.fails = fails;
        }

        public synchronized int status() {
            return status;
        }
    }

    private final ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "topup-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<Integer, Operator> operators = Collections.synchronizedMap(new TreeMap<>());
    private final Map<Integer, TopUp> topUps = new ConcurrentHashMap<>();
    private final Set<String> failingNumbers = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextRequestId = new AtomicInteger(5001);
    private final List<Integer> received = new CopyOnWriteArrayList<>();
    private volatile long settleMillis = 5000;
    private volatile boolean running = true;

    private TopUpServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
    }

    /** Starts on {@code port} (0 = any free port) with the data of stubs/data/topup.properties. */
    public static TopUpServer start(int port) {
        try {
            TopUpServer server = new TopUpServer(port);
            Path data = ProvisioningServer.findDataFile(DATA_FILE);
            if (data != null) {
                server.load(data);
            }
            server.pool.execute(server::acceptLoop);
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("top-up stand-in cannot listen on port " + port, e);
        }
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            closeQuietly(s);
        }
        pool.shutdownNow();
    }

    // ---- data -------------------------------------------------------------------------------

    public String balance(String user) {
        Account account = accounts.get(user);
        synchronized (this) {
            return account == null ? null : account.balance.toPlainString();
        }
    }

    public void addOperator(int id, String name, String prefixes, String rate, boolean available) {
        operators.put(id, new Operator(id, name, split(prefixes), new BigDecimal(rate), available));
    }

    /** Milliseconds a top-up stays pending (0: it is settled in the 269 answer). */
    public void setSettleMillis(long millis) {
        settleMillis = millis;
    }

    /** Top-ups made so far, by request id. */
    public List<TopUp> topUps() {
        List<TopUp> list = new ArrayList<>(topUps.values());
        list.sort((a, b) -> Integer.compare(a.requestId, b.requestId));
        return list;
    }

    /** Message types received so far, oldest first. */
    public List<Integer> receivedTypes() {
        return Collections.unmodifiableList(received);
    }

    void load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        for (String key : p.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            if (parts.length == 3 && parts[0].equals("account") && parts[2].equals("password")) {
                String user = parts[1];
                accounts.put(user, new Account(user, p.getProperty(key).trim(),
                        p.getProperty("account." + user + ".id", "TU" + user).trim(),
                        new BigDecimal(p.getProperty("account." + user + ".balance", "0").trim()),
                        p.getProperty("account." + user + ".currency", "USD").trim()));
            } else if (parts.length == 3 && parts[0].equals("operator") && parts[2].equals("name")) {
                String id = parts[1];
                addOperator(Integer.parseInt(id), p.getProperty(key).trim(),
                        p.getProperty("operator." + id + ".prefixes", ""),
                        p.getProperty("operator." + id + ".rate", "1").trim(),
                        Boolean.parseBoolean(p.getProperty("operator." + id + ".available", "true").trim()));
            }
        }
        for (String key : new java.util.TreeSet<>(p.stringPropertyNames())) {
            if (key.startsWith("amount.")) {
                String[] v = p.getProperty(key).split(",");
                operators.get(Integer.parseInt(v[0].trim())).products.add(new Product(Integer.parseInt(key.substring(7).trim()),
                        v[1].trim(), new BigDecimal(v[2].trim()), new BigDecimal(v[3].trim())));
            }
        }
        settleMillis = Long.parseLong(p.getProperty("settle.millis", "5000").trim());
        for (String n : split(p.getProperty("failing.numbers", ""))) {
            failingNumbers.add(n.replaceAll("[^0-9]", ""));
        }
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    // ---- connections ------------------------------------------------------------------------

    /** What one connection has signed in as. */
    private static final class Session {
        Account account;
        String deviceId;
        String sessionId;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = serverSocket.accept();
                open.add(s);
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (running) {
                    System.err.println("top-up stand-in: accept failed: " + e);
                }
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Session session = new Session();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                Frame request = readFrame(in);
                if (request == null) {
                    return;
                }
                received.add(request.type);
                Frame reply = answer(session, request);
                out.write(reply.encode());
                out.flush();
                if (request.type == SIGN_OFF) {
                    return;
                }
            }
        } catch (IOException e) {
            // the app closed the connection or sent a bad frame
        } finally {
            open.remove(socket);
        }
    }

    Frame answer(Session session, Frame request) {
        Frame reply = new Frame(request.type);
        switch (request.type) {
            case SIGN_IN:
                return signIn(session, request, reply);
            case SIGN_OFF:
                boolean proven = session.account != null
                        && sha256Hex(session.sessionId + session.deviceId + session.account.key()).equals(request.get(770));
                session.account = null;
                return reply.add(776, proven ? OK : BAD_LOGIN);
            default:
                break;
        }
        if (session.account == null) {
            return reply.add(776, NOT_SIGNED_IN).add(778, "Not signed in");
        }
        if (!session.deviceId.equals(request.get(769))) {
            return reply.add(776, BAD_LOGIN).add(778, "Unknown device");
        }
        if (request.type != CHECK_STATUS && !proof(session.account, session.account.accountId + session.deviceId, request.get(770))) {
            return reply.add(776, BAD_LOGIN).add(778, "Request not signed");
        }
        try {
            switch (request.type) {
                case OPERATOR:
                    return operator(request, reply);
                case AMOUNT:
                    return amount(session, request, reply);
                case TOP_UP:
                    return topUp(session, request, reply);
                case CHECK_STATUS:
                    return checkStatus(session, request, reply);
                default:
                    return reply.add(776, BAD_REQUEST).add(778, "Unknown request " + request.type);
            }
        } catch (RuntimeException e) {
            return reply.add(776, BAD_REQUEST).add(778, "Bad request");
        }
    }

    private Frame signIn(Session session, Frame request, Frame reply) {
        Account account = accounts.get(String.valueOf(request.get(771)));
        String deviceId = request.get(769);
        if (account == null || deviceId == null || deviceId.isEmpty()
                || !proof(account, account.user + deviceId, request.get(770))) {
            return reply.add(776, BAD_LOGIN).add(778, "Invalid login");
        }
        session.account = account;
        session.deviceId = deviceId;
        session.sessionId = UUID.randomUUID().toString().replace("-", "");
        reply.add(776, OK).add(775, session.sessionId).add(777, account.accountId)
                .add(779, balance(account.user)).add(780, account.currency);
        synchronized (operators) {
            for (Operator operator : operators.values()) {
                reply.add(799, operator.id).add(800, operator.name);
            }
        }
        return reply;
    }

    private Frame operator(Frame request, Frame reply) {
        Operator operator = operators.get(Integer.parseInt(request.get(799).trim()));
        if (operator == null || !operator.available) {
            return reply.add(776, UNAVAILABLE).add(778, "Operator not available");
        }
        reply.add(776, OK).add(799, operator.id).add(800, operator.name);
        for (Product product : operator.products) {
            reply.add(803, product.id).add(804, product.label).add(805, product.minimum.toPlainString())
                    .add(806, product.maximum.toPlainString()).add(802, operator.id);
        }
        return reply;
    }

    private Frame amount(Session session, Frame request, Frame reply) {
        Operator operator = operators.get(Integer.parseInt(request.get(802).trim()));
        if (operator == null || !operator.available) {
            return reply.add(776, UNAVAILABLE).add(778, "Operator not available");
        }
        int productId = Integer.parseInt(request.get(803).trim());
        Product product = null;
        for (Product p : operator.products) {
            if (p.id == productId) {
                product = p;
            }
        }
        if (product == null) {
            return reply.add(776, BAD_REQUEST).add(778, "Unknown product");
        }
        BigDecimal amount = number(request.get(774));
        if (amount.compareTo(product.minimum) < 0) {
            return reply.add(776, TOO_LOW).add(778, "");
        }
        if (amount.compareTo(product.maximum) > 0) {
            return reply.add(776, TOO_HIGH).add(778, "");
        }
        BigDecimal cost = cost(operator, amount);
        synchronized (this) {
            if (session.account.balance.compareTo(cost) < 0) {
                return reply.add(776, LOW_BALANCE).add(778, "");
            }
        }
        return reply.add(776, OK).add(774, amount.toPlainString()).add(783, cost.toPlainString())
                .add(780, session.account.currency).add(779, balance(session.account.user));
    }

    private Frame topUp(Session session, Frame request, Frame reply) {
        Operator operator = operators.get(Integer.parseInt(request.get(802).trim()));
        if (operator == null || !operator.available) {
            return reply.add(776, UNAVAILABLE).add(778, "Operator not available");
        }
        String number = String.valueOf(request.get(773)).trim();
        if (!operator.serves(number)) {
            return reply.add(776, BAD_NUMBER).add(778, number + " is not a " + operator.name + " number");
        }
        BigDecimal amount = number(request.get(774));
        BigDecimal lowest = null;
        BigDecimal highest = null;
        for (Product p : operator.products) {
            lowest = lowest == null || p.minimum.compareTo(lowest) < 0 ? p.minimum : lowest;
            highest = highest == null || p.maximum.compareTo(highest) > 0 ? p.maximum : highest;
        }
        if (lowest == null || amount.compareTo(lowest) < 0) {
            return reply.add(776, TOO_LOW).add(778, "");
        }
        if (amount.compareTo(highest) > 0) {
            return reply.add(776, TOO_HIGH).add(778, "");
        }
        BigDecimal cost = cost(operator, amount);
        TopUp topUp;
        synchronized (this) {
            Account account = session.account;
            if (account.balance.compareTo(cost) < 0) {
                return reply.add(776, LOW_BALANCE).add(778, "");
            }
            account.balance = account.balance.subtract(cost);
            topUp = new TopUp(nextRequestId.getAndIncrement(), account.user, operator.id, number,
                    amount.toPlainString(), cost, System.currentTimeMillis(),
                    failingNumbers.contains(number.replaceAll("[^0-9]", "")));
            topUps.put(topUp.requestId, topUp);
        }
        return reply.add(776, OK).add(778, "").add(781, topUp.requestId).add(782, settle(topUp))
                .add(773, number).add(774, topUp.amount).add(779, balance(session.account.user));
    }

    private Frame checkStatus(Session session, Frame request, Frame reply) {
        reply.add(776, OK);
        for (String id : request.getAll(784)) {
            TopUp topUp = topUps.get(Integer.parseInt(id.trim()));
            if (topUp != null && topUp.user.equals(session.account.user)) {
                reply.add(781, topUp.requestId).add(782, settle(topUp));
            }
        }
        return reply;
    }

    /** The top-up's status now: pending until settle.millis have passed, then done or failed (refunded). */
    private int settle(TopUp topUp) {
        synchronized (this) {
            if (topUp.status == PENDING && System.currentTimeMillis() - topUp.madeAt >= settleMillis) {
                if (topUp.fails) {
                    topUp.status = FAILED;
                    Account account = accounts.get(topUp.user);
                    if (account != null) {
                        account.balance = account.balance.add(topUp.cost);
                    }
                } else {
                    topUp.status = DONE;
                }
            }
            return topUp.status;
        }
    }

    private static BigDecimal cost(Operator operator, BigDecimal amount) {
        return amount.multiply(operator.rate).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal number(String text) {
        BigDecimal value = new BigDecimal(String.valueOf(text).trim());
        if (value.signum() <= 0) {
            throw new IllegalArgumentException("not a positive amount");
        }
        return value;
    }

    // ---- proofs -----------------------------------------------------------------------------

    /** True when the Base64 text is E(expected + key) under the account's key. */
    static boolean proof(Account account, String expected, String sealed) {
        if (sealed == null) {
            return false;
        }
        try {
            byte[] all = Base64.getDecoder().decode(sealed.trim());
            if (all.length < 32) {
                return false;
            }
            String key = account.key();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOf(all, 16)));
            String plain = new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
            return plain.equals(expected + key);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // ---- framing ----------------------------------------------------------------------------

    /** One message: type and fields in order (the app's TopUpMessage). */
    static final class Frame {
        final int type;
        final List<Integer> tags = new ArrayList<>();
        final List<String> values = new ArrayList<>();

        Frame(int type) {
            this.type = type;
        }

        Frame add(int tag, Object value) {
            tags.add(tag);
            values.add(String.valueOf(value));
            return this;
        }

        String get(int tag) {
            int i = tags.indexOf(tag);
            return i < 0 ? null : values.get(i);
        }

        List<String> getAll(int tag) {
            List<String> all = new ArrayList<>();
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i) == tag) {
                    all.add(values.get(i));
                }
            }
            return all;
        }

        byte[] encode() {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(type >> 8);
            body.write(type);
            for (int i = 0; i < tags.size(); i++) {
                byte[] v = values.get(i).getBytes(StandardCharsets.UTF_8);
                int length = Math.min(v.length, 0xffff);
                body.write(tags.get(i) >> 8);
                body.write(tags.get(i));
                body.write(length >> 8);
                body.write(length);
                body.write(v, 0, length);
            }
            byte[] b = body.toByteArray();
            return ByteBuffer.allocate(4 + b.length).putInt(b.length).put(b).array();
        }
    }

    static Frame readFrame(DataInputStream in) throws IOException {
        int length;
        try {
            length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        if (length < 2 || length > (1 << 20)) {
            throw new IOException("bad frame length " + length);
        }
        byte[] body = new byte[length];
        in.readFully(body);
        ByteBuffer b = ByteBuffer.wrap(body);
        Frame frame = new Frame(b.getShort() & 0xffff);
        while (b.remaining() >= 4) {
            int tag = b.getShort() & 0xffff;
            int l = b.getShort() & 0xffff;
            if (l > b.remaining()) {
                throw new IOException("truncated field " + tag);
            }
            byte[] v = new byte[l];
            b.get(v);
            frame.add(tag, new String(v, StandardCharsets.UTF_8));
        }
        return frame;
    }
}
