/*
 * Stand-in for the ad server, used by the tests and the start. Every request under /adj/ gets
 * one start-ad script, or the "no ad" answer the app's start screen checks for.
 */
package standin.ads;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Answers a fixed start-ad script. */
public class AdServer {
    /** The answer for "no ad": it holds the marker the app looks for. */
    public static final String NO_AD = "document.write('<!-- BUSINESSADNOIPAD -->');";
    /** The start ad main() serves by default. */
    public static final String DEFAULT_AD = "document.write('<div style=\"background:#036;color:#fff;"
            + "font:bold 24px sans-serif;text-align:center;padding:40px 0\">Anzeige</div>');";

    private final int port;
    private final String script;
    private HttpServer server;

    /** Serves the script on the given port of the loopback address; a null script means no ad. */
    public AdServer(int port, String script) {
        this.port = port;
        this.script = script;
    }

    /** Starts serving. */
    public void start() throws IOException {
        byte[] body = (script == null ? NO_AD : script).getBytes(UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Any path under /adj/ and any query get the same body here, while a real ad server picks
        // its answer by the request.
        server.createContext("/adj/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Stops serving. */
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a server: [port [script, or "none" for no ad]], defaults 8632 and DEFAULT_AD. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8632;
        String script = args.length > 1 ? args[1] : DEFAULT_AD;
        new AdServer(port, "none".equals(script) ? null : script).start();
        System.out.println("Ad stand-in on http://localhost:" + port + "/adj/android");
    }
}
