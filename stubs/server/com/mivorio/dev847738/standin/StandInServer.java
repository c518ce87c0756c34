package com.mivorio.dev847738.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app talks to, which can't be had here. One small HTTP server on
 * the loopback address (port 18080, the one the app's resource arrays name) serves the real files
 * of stubs/data/, and the parts registered below compute what the real servers would report. Tests
 * and the start command start it in-process; it runs until the JVM ends.
 */
public final class StandInServer {
    public static final int PORT = 18080;
    public static final String BASE_URL = "http://localhost:" + PORT;
    /** The folder whose files are served, by their path below it. */
    public static final File DATA = new File("stubs/data").getAbsoluteFile();

    private static StandInServer running;

    private final HttpServer http;

    private StandInServer(HttpServer http) {
        this.http = http;
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange, new File(DATA, exchange.getRequestURI().getPath()));
            }
        });
        http.createContext("/youtube/v3/", new YouTubeDataApi());
        RadioStation.register(http);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
    }

    /** Starts the server once per JVM; waits while another process holds the port. */
    public static synchronized StandInServer start() throws IOException, InterruptedException {
        for (int attempt = 0; running == null; attempt++) {
            try {
                InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT);
                running = new StandInServer(HttpServer.create(address, 16));
            } catch (BindException busy) {
                if (attempt == 600) {
                    throw busy;
                }
                Thread.sleep(1000);
            }
        }
        return running;
    }

    /** Sends a file of stubs/data/, or 404 when there is none. */
    static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(DATA.getCanonicalPath())) {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            return;
        }
        String type = Files.probeContentType(file.toPath());
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
