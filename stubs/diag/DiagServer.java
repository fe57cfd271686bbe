package diag;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the diagnostics server (https://diag.example/api/app-diag), which can't be had here.
 * It takes the app's POST of JSON at /api/app-diag on a free local port, prints and keeps each
 * report (tag, version, device, lines), and answers 200. The app reaches it through the setting
 * "posindo.diag.endpoint", which {@link #start()} points at it.
 */
public final class DiagServer {

    private final HttpServer server;
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();

    private DiagServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/app-diag", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                System.out.println("Diagnostic report received: " + body);
                reports.add(body);
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** Starts a server and points the app's reports at it. */
    public static DiagServer start() throws IOException {
        DiagServer s = new DiagServer();
        System.setProperty("posindo.diag.endpoint",
            "http://127.0.0.1:" + s.server.getAddress().getPort() + "/api/app-diag");
        return s;
    }

    /** The JSON body of the next report received, or null when none comes within the wait. */
    public String next(long millis) throws InterruptedException {
        return reports.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}
