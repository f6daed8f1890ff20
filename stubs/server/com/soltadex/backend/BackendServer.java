// Stand-in for the social network's backend (not available for this build): an in-process HTTP
// server on localhost that answers the app's JSON requests from an in-memory state loaded from
// stubs/server/seed.json. Started by the tests and by AppStart.
package com.soltadex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class BackendServer {

    /** One request: its body, the viewer its session cookie names, and the uploaded file. */
    public static class Request {
        public final JSONObject body;
        public final JSONObject taskData;
        public final String viewer;
        public final String fileName;
        public final byte[] fileBytes;
        final String baseUrl;
        String newSessionUser;

        Request(JSONObject body, String viewer, String fileName, byte[] fileBytes, String baseUrl) {
            this.body = body;
            JSONObject data = body.optJSONObject("taskData");
            this.taskData = data == null ? new JSONObject() : data;
            this.viewer = viewer;
            this.fileName = fileName;
            this.fileBytes = fileBytes;
            this.baseUrl = baseUrl;
        }

        /** Starts a session for the user: the reply sets its cookie. */
        public void signIn(String userId) {
            newSessionUser = userId;
        }

        /** The address at which a file of the files folder is served. */
        public String fileUrl(String name) {
            return name == null || name.isEmpty() || name.startsWith("http") ? name : baseUrl + "files/" + name;
        }

        public String str(String key) {
            return taskData.optString(key, "");
        }
    }

    public interface Handler {
        JSONObject handle(Request request) throws Exception;
    }

    private static final String COOKIE = "SOLTADEXSESSION";

    private final HttpServer server;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    public final State state;
    private final Social social;
    private final Messages messages;

    public BackendServer(int port) throws Exception {
        state = State.load();
        state.server = this;
        new Account(this);
        social = new Social(this);
        messages = new Messages(this, social);
        new Wall(this, social);
        new Groups(this, social);
        new Events(this, social);
        new Media(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/files/", this::serveFile);
        server.createContext("/", this::serveRequest);
    }

    /** The port of the settings file (stubs/server/backend.properties), or 0 for any free one. */
    public static int configuredPort() throws IOException {
        java.util.Properties settings = new java.util.Properties();
        try (InputStream in = Files.newInputStream(State.folder().resolve("backend.properties"))) {
            settings.load(in);
        }
        return Integer.parseInt(settings.getProperty("port", "0"));
    }

    public JSONObject handle(String name, Request request) throws Exception {
        return handlers.get(name).handle(request);
    }

    public void register(String name, Handler handler) {
        handlers.put(name, handler);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The URL the app puts in DOMAIN_NAME. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public static JSONObject reply(int code, String message) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("code", code);
            reply.put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private void serveRequest(HttpExchange exchange) throws IOException {
        JSONObject reply;
        String setCookie = null;
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            Multipart form = new Multipart(exchange.getRequestHeaders().getFirst("Content-Type"), raw);
            JSONObject body = new JSONObject(form.text("reqObject"));
            String viewer;
            synchronized (sessions) {
                viewer = sessions.get(cookie(exchange));
            }
            Request request = new Request(body, viewer, form.fileName(), form.fileBytes(), url());
            String name = body.has("task") ? body.getString("task") : body.optString("extView") + "/" + body.optString("extTask");
            Handler handler = handlers.get(name);
            if (handler == null) {
                reply = reply(404, "unknown request");
            } else {
                synchronized (state) {
                    reply = handler.handle(request);
                    String user = request.newSessionUser != null ? request.newSessionUser : viewer;
                    if (user != null) {
                        reply.put("notification", badges(user));
                    }
                }
            }
            if (request.newSessionUser != null) {
                String id = UUID.randomUUID().toString();
                synchronized (sessions) {
                    sessions.put(id, request.newSessionUser);
                }
                setCookie = COOKIE + "=" + id + "; Path=/";
            }
        } catch (Exception e) {
            reply = reply(500, String.valueOf(e.getMessage()));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if (setCookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", setCookie);
        }
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    /** The member's badge counts: friend requests waiting, unread conversations, unanswered notifications. */
    private JSONObject badges(String user) throws Exception {
        return new JSONObject().put("friendNotification", String.valueOf(state.count("friendRequests", "to", user)))
                .put("messageNotification", String.valueOf(messages.unread(user))).put("globalNotification", String.valueOf(social.unanswered(user)));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = state.file(name);
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer(configuredPort()).start();
        System.out.println("Backend stand-in at " + backend.url());
    }
}
