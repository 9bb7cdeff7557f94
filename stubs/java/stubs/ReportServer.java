// Stand-in for the recharge-report server (the base URL of the app's recharge_report_server setting,
// which recharge/ReportFetchTask asks for the account's recharge history). This is a stand-in, not the
// real server: it listens on 127.0.0.1 only and answers from the accounts and recharges it holds
// (stubs/data/recharge_reports.properties).
//
// HTTP, answers in JSON (UTF-8):
//   POST /recharge/login   form username, password
//        200 {"result":0,"token":"..."}  |  401 {"result":1,"message":"Invalid login"}
//   GET  /recharge/history?token=...&type=N   (N: 0 all, 1 card recharges, 2 balance transfers)
//        200 {"result":0,"records":[{"description","amount","type","dateTime"}...]} newest first
//        401 {"result":2,"message":"Session expired"}
// dateTime is "yyyy-MM-dd HH:mm:ss".
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReportServer {

    public static final String DATA_FILE = "recharge_reports.properties";
    public static final int DEFAULT_PORT = 7075;
    static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One recharge of an account. */
    public static final class Record {
        public final String dateTime;
        public final String description;
        public final String amount;
        public final String type;

        Record(String dateTime, String description, String amount, String type) {
            this.dateTime = dateTime;
            this.description = description;
            this.amount = amount;
            this.type = type;
        }
    }

    private final HttpServer http;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, List<Record>> records = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private ReportServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        http.createContext("/recharge/login", this::onLogin);
        http.createContext("/recharge/history", this::onHistory);
        http.setExecutor(Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "report-stand-in");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts on {@code port} (0 = any free port) with the data of stubs/data/recharge_reports.properties. */
    public static ReportServer start(int port) {
        try {
            ReportServer server = new ReportServer(port);
            Path data = ProvisioningServer.findDataFile(DATA_FILE);
            if (data != null) {
                server.load(data);
            }
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("report stand-in cannot listen on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdownNow();
    }

    public void addAccount(String user, String password) {
        passwords.put(user, password);
        records.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
    }

    /** Adds a recharge; dateTime "yyyy-MM-dd HH:mm:ss" or "today[-N] HH:mm:ss". */
    public void addRecord(String user, String dateTime, String description, String amount, String type) {
        records.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>())
                .add(new Record(when(dateTime), description, amount, type));
    }

    /** Paths asked for so far (with query), oldest first. */
    public List<String> requests() {
        return Collections.unmodifiableList(requests);
    }

    void load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        for (String key : new TreeSet<>(p.stringPropertyNames())) {
            String[] parts = key.split("\\.");
            if (parts.length == 3 && parts[0].equals("account") && parts[2].equals("password")) {
                addAccount(parts[1], p.getProperty(key).trim());
            }
        }
        for (String key : new TreeSet<>(p.stringPropertyNames())) {
            String[] parts = key.split("\\.");
            if (parts.length == 3 && parts[0].equals("record")) {
                String[] v = p.getProperty(key).split("\\|");
                addRecord(parts[1], v[0].trim(), v[1].trim(), v[2].trim(), v[3].trim());
            }
        }
    }

    static String when(String text) {
        String t = text.trim();
        if (!t.startsWith("today")) {
            return LocalDateTime.parse(t, FORMAT).format(FORMAT);
        }
        String[] parts = t.split(" ", 2);
        int daysAgo = parts[0].equals("today") ? 0 : Integer.parseInt(parts[0].substring("today-".length()));
        return LocalDate.now().minusDays(daysAgo) + " " + parts[1].trim();
    }

    // ---- handlers ---------------------------------------------------------------------------

    private void onLogin(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"result\":8,\"message\":\"POST only\"}");
            return;
        }
        Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String user = form.getOrDefault("username", "");
        String password = passwords.get(user);
        if (password == null || !password.equals(form.get("password"))) {
            send(exchange, 401, "{\"result\":1,\"message\":\"Invalid login\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        send(exchange, 200, "{\"result\":0,\"token\":\"" + token + "\"}");
    }

    private void onHistory(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String user = sessions.get(query.getOrDefault("token", ""));
        if (user == null) {
            send(exchange, 401, "{\"result\":2,\"message\":\"Session expired\"}");
            return;
        }
        int type;
        try {
            type = Integer.parseInt(query.getOrDefault("type", "0"));
        } catch (NumberFormatException e) {
            type = 0;
        }
        // the account's recharges of the given type (0 all, 1 cards, 2 balance transfers), newest first
        List<Record> list = new ArrayList<>();
        for (Record r : records.getOrDefault(user, Collections.emptyList())) {
            if (type == 0 || (type == 1 && r.type.contains("Recharge Card")) || (type == 2 && r.type.contains("Balance"))) {
                list.add(r);
            }
        }
        list.sort((a, b) -> b.dateTime.compareTo(a.dateTime));
        StringBuilder json = new StringBuilder("{\"result\":0,\"records\":[");
        for (int i = 0; i < list.size(); i++) {
            Record r = list.get(i);
            json.append(i == 0 ? "" : ",")
                    .append("{\"description\":").append(quote(r.description))
                    .append(",\"amount\":").append(quote(r.amount))
                    .append(",\"type\":").append(quote(r.type))
                    .append(",\"dateTime\":").append(quote(r.dateTime)).append('}');
        }
        send(exchange, 200, json.append("]}").toString());
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
