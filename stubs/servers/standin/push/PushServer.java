/*
 * Stand-in for the push server, used by the tests and the start: a small working replacement
 * speaking the protocol described in com.soldanor.ls_client.PushServerProxy. It keeps sessions
 * (create, bind, streaming or polling, with keepalive probes), their tables (control add and
 * delete, several requests in one batched POST, constrain), the last values of every item, and
 * pushes each update given to it to every table holding the item, after the table's snapshot
 * (MERGE: the current values; DISTINCT: the last events, then EOS; COMMAND: one ADD per key,
 * then EOS; RAW: none). Updates come from update(), from GET /update?item=X&bid=1.5&... or,
 * when run as main, from standard input lines in the same form: item=X&bid=1.5&...
 */
package standin.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

/** The push server stand-in; see the top of the file. */
public class PushServer {
    private static final int REQUEST_LIMIT = 50000;
    private static final List<String> MODES = Arrays.asList("MERGE", "DISTINCT", "RAW", "COMMAND");

    private final int port;
    private HttpServer server;
    private ExecutorService threads;
    private final Map<String, Session> sessions = new HashMap<>();
    /** Per item: its current values, its last events (for DISTINCT) and its rows by key (for COMMAND). */
    private final Map<String, Map<String, String>> values = new HashMap<>();
    private final Map<String, LinkedList<Map<String, String>>> events = new HashMap<>();
    private final Map<String, Map<String, Map<String, String>>> rows = new HashMap<>();
    private long lastSession = System.currentTimeMillis();

    public PushServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        PushServer push = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8633);
        push.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            push.update(parse(line.trim()));
        }
    }

    /** Serves on the given port of the loopback address. */
    public void start() throws IOException {
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "push stand-in");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(threads);
        server.createContext("/soldanor/create_session.txt", ex -> session(ex, false));
        server.createContext("/soldanor/bind_session.txt", ex -> session(ex, true));
        server.createContext("/soldanor/control.txt", this::control);
        server.createContext("/update", ex -> {
            update(parse(ex.getRequestURI().getRawQuery()));
            answer(ex, "OK\r\n");
        });
        server.start();
    }

    /** Stops serving; open streams are dropped. */
    public void stop() {
        if (server != null) {
            server.stop(0);
            threads.shutdownNow();
            server = null;
        }
    }

    /** Pushes an update of the item to every table holding it. */
    public void update(String item, Map<String, String> fields) {
        Map<String, String> update = new HashMap<>(fields);
        update.put("item", item);
        update(update);
    }

    private synchronized void update(Map<String, String> update) {
        String item = update.remove("item");
        if (item == null) {
            return;
        }
        Map<String, String> current = values.computeIfAbsent(item, k -> new HashMap<>());
        current.putAll(update);
        LinkedList<Map<String, String>> last = events.computeIfAbsent(item, k -> new LinkedList<>());
        last.add(new HashMap<>(current));
        if (last.size() > 100) {
            last.removeFirst();
        }
        Map<String, String> row = null;
        String key = update.get("key");
        if (key != null) {
            Map<String, Map<String, String>> itemRows = rows.computeIfAbsent(item, k -> new LinkedHashMap<>());
            row = "DELETE".equals(update.get("command")) ? itemRows.remove(key) : itemRows.computeIfAbsent(key, k -> new HashMap<>());
            row = row == null ? new HashMap<>() : row;
            row.putAll(update);
        }
        for (Session session : sessions.values()) {
            for (Table table : session.tables.values()) {
                for (int i = 0; i < table.items.length; i++) {
                    if (table.items[i].equals(item) && (row != null || !table.mode.equals("COMMAND"))) {
                        session.send(table.line(i, row != null && table.mode.equals("COMMAND") ? row : current));
                    }
                }
            }
        }
    }

    /** Creates or binds a session and streams its lines. */
    private void session(HttpExchange ex, boolean bind) throws IOException {
        Map<String, String> params = parse(new String(ex.getRequestBody().readAllBytes(), UTF_8).trim());
        Session session;
        synchronized (this) {
            session = bind ? sessions.get(params.get("LS_session")) : new Session(params);
            if (session != null) {
                sessions.put(session.id, session);
                session.binding = ex;
            }
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            if (session == null) {
                out.write("SYNC ERROR\r\n".getBytes(UTF_8));
                return;
            }
            String bandwidth = params.getOrDefault("LS_requested_max_bandwidth", "unlimited");
            write(out, "OK\r\nSessionId:" + session.id + "\r\nKeepaliveMillis:" + session.keepalive
                    + "\r\nRequestLimit:" + REQUEST_LIMIT + "\r\nMaxBandwidth:" + bandwidth + "\r\n\r\n");
            boolean polling = "true".equals(params.get("LS_polling"));
            // A poll waits for data at most a keepalive, so the client sees activity.
            long wait = polling ? Math.min(Long.parseLong(params.getOrDefault("LS_idle_millis", "0")), session.keepalive)
                    : session.keepalive;
            long length = Long.parseLong(params.getOrDefault("LS_content_length", "50000000"));
            for (long sent = 0; sent < length && session.binding == ex; ) {
                String line = session.queue.poll(wait, TimeUnit.MILLISECONDS);
                if (polling) {
                    List<String> lines = new ArrayList<>();
                    session.queue.drainTo(lines);
                    write(out, (line == null ? "" : line) + String.join("", lines));
                    break;
                }
                line = line == null ? "PROBE\r\n" : line;
                write(out, line);
                sent += line.length();
            }
            if (session.binding == ex) {
                write(out, "LOOP\r\n");
            }
        } catch (IOException | InterruptedException e) {
            synchronized (this) {
                if (session.binding == ex) {
                    sessions.remove(session.id);
                }
            }
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // the client is gone
            }
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(UTF_8));
        out.flush();
    }

    /** Answers each request line of the body, in order. */
    private void control(HttpExchange ex) throws IOException {
        StringBuilder answers = new StringBuilder();
        for (String line : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("\r\n")) {
            if (!line.isEmpty()) {
                answers.append(control(parse(line))).append("\r\n");
            }
        }
        answer(ex, answers.toString());
    }

    private synchronized String control(Map<String, String> params) {
        Session session = sessions.get(params.get("LS_session"));
        if (session == null) {
            return "SYNC ERROR";
        }
        String op = params.get("LS_op");
        String[] codes = params.getOrDefault("LS_table", "").split(" ");
        if ("constrain".equals(op)) {
            String bandwidth = params.get("LS_requested_max_bandwidth");
            return "unlimited".equals(bandwidth) || Double.parseDouble(bandwidth) > 0 ? "OK" : "ERROR 24 Bad bandwidth";
        } else if ("delete".equals(op)) {
            for (String code : codes) {
                if (!session.tables.containsKey(code)) {
                    return "ERROR 23 Unknown table " + code;
                }
            }
            session.tables.keySet().removeAll(Arrays.asList(codes));
            return "OK";
        } else if (!"add".equals(op)) {
            return "ERROR 20 Unknown operation";
        }
        String mode = params.get("LS_mode");
        String[] items = params.get("LS_id").split(" ");
        List<String> fields = Arrays.asList(params.get("LS_schema").split(" "));
        if (!MODES.contains(mode)) {
            return "ERROR 21 Unknown mode " + mode;
        } else if (mode.equals("COMMAND") && !(fields.contains("key") && fields.contains("command"))) {
            return "ERROR 22 COMMAND mode needs the key and command fields";
        } else if (codes.length != 1 && codes.length != items.length) {
            return "ERROR 25 Wrong table codes";
        }
        for (int t = 0; t < codes.length; t++) {
            Table table = new Table(codes[t], codes.length == 1 ? items : new String[] {items[t]}, fields, mode);
            session.tables.put(table.code, table);
            String snapshot = params.get("LS_snapshot");
            for (int i = 0; snapshot != null && !mode.equals("RAW") && i < table.items.length; i++) {
                String item = table.items[i];
                if (mode.equals("MERGE")) {
                    if (values.containsKey(item)) {
                        session.send(table.line(i, values.get(item)));
                    }
                    continue;
                }
                List<Map<String, String>> snap = new ArrayList<>(mode.equals("COMMAND")
                        ? rows.getOrDefault(item, Map.of()).values() : events.getOrDefault(item, new LinkedList<>()));
                int length = snapshot.equals("true") ? 10 : Integer.parseInt(snapshot);
                for (Map<String, String> row : snap.subList(mode.equals("COMMAND") ? 0 : Math.max(0, snap.size() - length), snap.size())) {
                    if (mode.equals("COMMAND")) {
                        row = new HashMap<>(row);
                        row.put("command", "ADD");
                    }
                    session.send(table.line(i, row));
                }
                session.send(table.code + "," + (i + 1) + ",EOS\r\n");
            }
        }
        return "OK";
    }

    private static void answer(HttpExchange ex, String text) throws IOException {
        byte[] body = text.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Parses a query string. */
    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return params;
    }

    private class Session {
        final String id = Long.toString(++lastSession, 36);
        final long keepalive;
        final Map<String, Table> tables = new LinkedHashMap<>();
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /** The exchange now streaming the session; an older one stops. */
        volatile HttpExchange binding;

        Session(Map<String, String> params) {
            keepalive = Long.parseLong(params.getOrDefault("LS_keepalive_millis", "5000"));
        }

        void send(String line) {
            queue.add(line);
        }
    }

    private static class Table {
        final String code;
        final String[] items;
        final List<String> fields;
        final String mode;
        /** The values last sent per item, for the unchanged ones; not used in COMMAND mode. */
        final String[][] last;

        Table(String code, String[] items, List<String> fields, String mode) {
            this.code = code;
            this.items = items;
            this.fields = fields;
            this.mode = mode;
            this.last = new String[items.length][];
        }

        /** The update line of the item at index i (0-based) with the given values. */
        String line(int i, Map<String, String> values) {
            StringBuilder line = new StringBuilder(code + "," + (i + 1));
            String[] sent = new String[fields.size()];
            for (int f = 0; f < sent.length; f++) {
                String value = sent[f] = values.get(fields.get(f));
                line.append('|').append(last[i] != null && Objects.equals(value, last[i][f]) ? ""
                        : value == null ? "#" : value.isEmpty() ? "$" : URLEncoder.encode(value, UTF_8));
            }
            if (!mode.equals("COMMAND")) {
                last[i] = sent;
            }
            return line.append("\r\n").toString();
        }
    }
}
