// Stand-in for the live-sessions server: a small working replacement on the JDK's HTTP server,
// bound to 127.0.0.1 on a port chosen at start. Sessions are opened on it as the web layer does
// before it calls startLive; PATCH /api/live-sessions/{id} with "Authorization: Bearer <owner
// token>" keeps the JSON body as the session's latest position (200), and answers 404 for an
// unknown session, 401 for a wrong token and 410 for an ended or expired one.
package io.daltavex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LiveSessionsServer implements AutoCloseable {
    private static final String PATH = "/api/live-sessions/";

    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public LiveSessionsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** What the web layer hands startLive as apiBase. */
    public String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void open(String id, String ownerToken, long expiresAt) {
        sessions.put(id, new Session(ownerToken, expiresAt));
    }

    public void end(String id) {
        sessions.get(id).ended = true;
    }

    /** The last position the owner sent, as its JSON text, or null before any. */
    public String latest(String id) {
        Session session = sessions.get(id);
        return session == null ? null : session.latest;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange; InputStream body = exchange.getRequestBody()) {
            String payload = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            Session session = sessions.get(exchange.getRequestURI().getPath().substring(PATH.length()));
            int code;
            if (!"PATCH".equals(exchange.getRequestMethod())) {
                code = 405;
            } else if (session == null) {
                code = 404;
            } else if (!("Bearer " + session.ownerToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
            } else if (session.ended || session.expiresAt <= System.currentTimeMillis()) {
                code = 410;
            } else {
                session.latest = payload;
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static final class Session {
        final String ownerToken;
        final long expiresAt;
        volatile boolean ended;
        volatile String latest;

        Session(String ownerToken, long expiresAt) {
            this.ownerToken = ownerToken;
            this.expiresAt = expiresAt;
        }
    }
}
