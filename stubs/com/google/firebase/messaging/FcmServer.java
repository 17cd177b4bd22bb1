// Stand-in for the push service's servers: a local OAuth token endpoint (POST /token) and the
// v1 send endpoint (POST /v1/projects/<project>/messages:send), recording the bodies it accepts.
package com.google.firebase.messaging;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FcmServer {
    private static final Pattern SEND = Pattern.compile("/v1/projects/([^/]+)/messages:send");
    private static final Set<String> issued = new HashSet<>();
    private static final List<String> received = new ArrayList<>();
    private static final Object lock = new Object();
    private static HttpServer server;
    private static long nextId;

    /** Starts listening on localhost:port, forgetting earlier tokens and messages. */
    public static synchronized void start(int port) throws IOException {
        stop();
        synchronized (lock) {
            issued.clear();
            received.clear();
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/token", FcmServer::token);
        server.createContext("/v1/", FcmServer::send);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Bodies of the accepted send requests, oldest first. */
    public static List<String> received() {
        synchronized (lock) {
            return new ArrayList<>(received);
        }
    }

    private static void token(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String assertion = form.get("assertion");
        // Any non-empty assertion is accepted here; the real OAuth token endpoint verifies the
        // signed JWT before it issues a token.
        if (!"POST".equals(ex.getRequestMethod()) || assertion == null || assertion.isEmpty()
                || !"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type"))) {
            reply(ex, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String t = "ya29.local-" + UUID.randomUUID();
        synchronized (lock) {
            issued.add(t);
        }
        // Issued tokens never expire here, despite the stated expires_in of 3600 seconds.
        reply(ex, 200, "{\"access_token\":\"" + t + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private static void send(HttpExchange ex) throws IOException {
        String body = body(ex);
        Matcher m = SEND.matcher(ex.getRequestURI().getPath());
        if (!"POST".equals(ex.getRequestMethod()) || !m.matches()) {
            reply(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        long id;
        synchronized (lock) {
            if (auth == null || !auth.startsWith("Bearer ") || !issued.contains(auth.substring(7))) {
                id = -1;
            } else {
                // Any body is accepted, with no check of the message or of the project against the
                // token, unlike the real send endpoint.
                received.add(body);
                id = ++nextId;
            }
        }
        if (id < 0) {
            reply(ex, 401, "{\"error\":{\"code\":401,\"status\":\"UNAUTHENTICATED\"}}");
        } else {
            reply(ex, 200, "{\"name\":\"projects/" + m.group(1) + "/messages/" + id + "\"}");
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
