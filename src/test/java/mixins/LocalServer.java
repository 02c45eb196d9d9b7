package mixins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import stubs.agent.Host;

/**
 * An HTTP server on 127.0.0.1 that keeps the last request it got and answers 200 "ok" with the
 * response headers set here.
 */
public final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    public final Map<String, String> responseHeaders = new LinkedHashMap<>();
    public volatile Headers requestHeaders;
    public volatile String requestBody;
    /** While set, the server answers only once it is counted down. */
    public volatile CountDownLatch hold;

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestHeaders = exchange.getRequestHeaders();
            requestBody = read(exchange.getRequestBody());
            try {
                if (hold != null) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            responseHeaders.forEach(exchange.getResponseHeaders()::add);
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Sends the request head over a plain socket, so the headers arrive in this order, and returns the response. */
    public static String send(int port, String head) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write((head + "Host: 127.0.0.1:" + port + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return LocalServer.read(socket.getInputStream());
        }
    }

    /** Waits up to five seconds for the transaction to be closed, as a server closes it after answering. */
    public static Host.Transaction awaitClosed(Host.Transaction txn) throws InterruptedException {
        for (int wait = 0; wait < 500 && !txn.closed; wait++) {
            Thread.sleep(10);
        }
        return txn;
    }

    public static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Starts a server process and waits up to ten seconds until it accepts connections on the port of 127.0.0.1. */
    public static Process start(ProcessBuilder command, int port) throws Exception {
        Process process = command.start();
        for (int wait = 0; ; wait++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                if (wait > 100) {
                    process.destroy();
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    public String url(String pathAndQuery) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
