/*
 * Stand-in for the app's feed server, used by the tests and the start. It answers the XML feed
 * (/feed?intype=...) and the chart images (/chart) by computing them from one plain data file.
 */
package standin.feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/** Serves feed answers and chart images computed from the data file (see its header). */
public class FeedServer {
    /** Columns of the M (market item) and I (instrument) records. */
    private static final List<String> COLS = List.of(
            "kind", "id", "mt", "is", "rs", "w", "n", "sn", "d", "t", "k", "a", "r", "tt", "th", "in", "desc");
    private static final Map<String, Integer> SIZES = Map.of("M", COLS.size(), "I", COLS.size(), "N", 8, "V", 4);

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private final int port;
    private final Path dataFile;
    private final List<String[]> rows = new ArrayList<>();
    private HttpServer server;

    /** Serves on the given port of the loopback address, from the given data file. */
    public FeedServer(int port, Path dataFile) {
        this.port = port;
        this.dataFile = dataFile;
    }

    /** Reads the data file and starts serving. */
    public void start() throws IOException {
        rows.clear();
        // The rows are read once per start, so every answer keeps the file's values until start
        // runs again, while the real feed's quotes change over time.
        for (String line : Files.readAllLines(dataFile, UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] row = line.split("\\|", -1);
            if (!Integer.valueOf(row.length).equals(SIZES.get(row[0]))) {
                throw new IOException("Bad data line: " + line);
            }
            rows.add(row);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feed", ex -> answer(ex, "text/xml; charset=ISO-8859-1", () -> feed(query(ex))));
        // A generic type, so that URL.getContent() gives the stream the app expects.
        server.createContext("/chart", ex -> answer(ex, "application/octet-stream", () -> chart(query(ex))));
        server.start();
    }

    /** Stops serving. */
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a server: [port [data file]], defaults 8631 and stubs/data/feed.txt. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8631;
        new FeedServer(port, Path.of(args.length > 1 ? args[1] : "stubs/data/feed.txt")).start();
        System.out.println("Feed stand-in on http://localhost:" + port + "/feed");
    }

    private interface Body {
        byte[] get() throws IOException;
    }

    /** Sends the body, or HTTP 400 if the request is broken. */
    private static void answer(HttpExchange ex, String type, Body body) throws IOException {
        int code = 200;
        byte[] bytes;
        try {
            bytes = body.get();
        } catch (IllegalArgumentException e) {
            code = 400;
            type = "text/plain";
            bytes = ("Bad request: " + e.getMessage()).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The URL-decoded query parameters. */
    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return q;
    }

    private static String need(Map<String, String> q, String key) {
        String value = q.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return value;
    }

    /** One feed answer, ISO-8859-1 encoded. */
    private byte[] feed(Map<String, String> q) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r>");
        String mt = q.get("inMT");
        switch (Integer.parseInt(need(q, "intype"))) {
            case 1 -> rows("N").collect(Collectors.groupingBy(n -> n[1], LinkedHashMap::new, Collectors.toList()))
                    .forEach((group, news) -> {
                        x.append("<g><gn>").append(esc(group)).append("</gn>");
                        news.forEach(n -> x.append("<n id=\"").append(esc(n[2])).append("\" d=\"").append(esc(n[3]))
                                .append("\" t=\"").append(esc(n[4])).append("\">").append(esc(n[6])).append("</n>"));
                        x.append("</g>");
                    });
            case 2 -> {
                String id = need(q, "pkID");
                rows("N").filter(n -> n[2].equals(id)).findFirst().ifPresent(n -> x.append("<n id=\"").append(esc(n[2]))
                        .append("\" d=\"").append(esc(n[3])).append("\" t=\"").append(esc(n[4])).append("\"><h>")
                        .append(esc(n[6])).append("</h><c>").append(esc(n[7])).append("</c></n>"));
            }
            case 3 -> {
                for (String type : mt == null ? List.of("1", "2", "3") : List.of(mt)) {
                    rows("M").filter(m -> get(m, "mt").equals(type)).forEach(m -> x.append("<m")
                            .append(attrs(m, "id mt is d t k a r rs")).append("><sn>").append(esc(get(m, "sn"))).append("</sn></m>"));
                }
            }
            case 4 -> find("M", need(q, "pkID"), mt).ifPresent(m -> x.append("<m").append(attrs(m, "k a r tt th d t"))
                    .append(">").append(el("n", get(m, "n"))).append(el("sn", get(m, "sn"))).append(el("d", get(m, "desc")))
                    .append("</m>"));
            case 5 -> {
                String index = need(q, "pkID");
                String top = need(q, "inTop");
                if (!top.equals("0") && !top.equals("1")) {
                    throw new IllegalArgumentException("inTop");
                }
                Comparator<String[]> byPerformance = Comparator.comparingDouble(i -> number(get(i, "r")));
                rows("I").filter(i -> List.of(get(i, "in").split(",")).contains(index))
                        .sorted(top.equals("1") ? byPerformance.reversed() : byPerformance)
                        .limit(Integer.parseInt(need(q, "inMax")))
                        .forEach(i -> x.append("<m").append(attrs(i, "id d t k r")).append(" sn=\"").append(esc(shortName(i))).append("\"/>"));
            }
            case 6 -> {
                String term = need(q, "stSuche").trim().toLowerCase(Locale.ROOT);
                for (String type : List.of("4", "5", "6", "7", "8")) {
                    List<String[]> hits = rows("I").filter(i -> get(i, "mt").equals(type)
                            && (get(i, "n") + "\n" + get(i, "id")).toLowerCase(Locale.ROOT).contains(term)).toList();
                    if (!hits.isEmpty()) {
                        x.append("<m mt=\"").append(type).append("\">");
                        hits.forEach(i -> x.append("<i id=\"").append(esc(get(i, "id"))).append("\">").append(el("n", get(i, "n"))).append("</i>"));
                        x.append("</m>");
                    }
                }
            }
            case 7 -> find("I", need(q, "stID"), mt).ifPresent(i -> {
                x.append(el("n", get(i, "n"))).append(el("p", get(i, "desc"))).append("<i").append(attrs(i, "k a r tt th d t")).append("/>");
                rows("N").filter(n -> List.of(n[5].split(",")).contains(get(i, "id")))
                        .forEach(n -> x.append("<nh id=\"").append(esc(n[2])).append("\">").append(esc(n[6])).append("</nh>"));
            });
            case 9 -> rows("V").forEach(v -> x.append("<v>").append(el("name", v[1])).append(el("video_lo", v[2]))
                    .append(el("video_hi", v[3])).append("</v>"));
            case 10 -> {
                String[] types = need(q, "stMT").split(",", -1);
                String[] ids = need(q, "stID").split(",", -1);
                if (types.length != ids.length) {
                    throw new IllegalArgumentException("stMT and stID differ in length");
                }
                for (int k = 0; k < ids.length; k++) {
                    String id = ids[k];
                    String type = types[k];
                    x.append(find("I", id, type).map(i -> "<m" + attrs(i, "id mt d t w k a r n") + "/>")
                            .orElse("<m id=\"" + esc(id) + "\" mt=\"" + esc(type) + "\"/>"));
                }
            }
            default -> throw new IllegalArgumentException("unknown intype");
        }
        return x.append("</r>").toString().getBytes(ISO_8859_1);
    }

    private Stream<String[]> rows(String kind) {
        return rows.stream().filter(row -> row[0].equals(kind));
    }

    /** The record of that kind and id, of type mt unless mt is null. */
    private Optional<String[]> find(String kind, String id, String mt) {
        return rows(kind).filter(row -> get(row, "id").equals(id) && (mt == null || get(row, "mt").equals(mt))).findFirst();
    }

    private static String get(String[] row, String column) {
        return row[COLS.indexOf(column)];
    }

    private static String shortName(String[] row) {
        return get(row, "sn").isEmpty() ? get(row, "n") : get(row, "sn");
    }

    /** The non-empty columns named, as XML attributes. */
    private static String attrs(String[] row, String columns) {
        StringBuilder b = new StringBuilder();
        for (String column : columns.split(" ")) {
            if (!get(row, column).isEmpty()) {
                b.append(' ').append(column).append("=\"").append(esc(get(row, column))).append('"');
            }
        }
        return b.toString();
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A German-formatted number, e.g. "-1.234,5". */
    private static double number(String s) {
        return Double.parseDouble(s.replace(".", "").replace(',', '.'));
    }

    /** A plain PNG of the requested size: a background and a line. */
    private static byte[] chart(Map<String, String> q) throws IOException {
        int w = Integer.parseInt(need(q, "inWidth"));
        int h = Integer.parseInt(need(q, "inHeight"));
        if (w < 1 || h < 1 || w > 4000 || h > 4000) {
            throw new IllegalArgumentException("size");
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0, 70, 140));
        // Where the real server charts the instrument, this draws a random line seeded from stID
        // and inTime. The same pair always gives the same picture, and a missing parameter counts
        // as the text null.
        Random random = new Random((q.get("stID") + q.get("inTime")).hashCode());
        int[] xs = new int[20];
        int[] ys = new int[20];
        for (int i = 0; i < 20; i++) {
            xs[i] = i * (w - 1) / 19;
            ys[i] = h / 4 + random.nextInt(h / 2 + 1);
        }
        g.drawPolyline(xs, ys, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
