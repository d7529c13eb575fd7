// Stand-in for the app's HTTP API server (api_base_url): users with token pairs, calls, messages and push tokens, answered from its state.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves JSON on a free loopback port under /api/v1, with shared state guarded by this object's
 * lock. The setup methods seed users, calls and messages, and handle takes the same lock for each
 * request. Each request is counted by path, and failWatch makes the next /watch polls answer 503.
 * /auth/refresh matches the refresh token and rotates both tokens. Other paths need a bearer token
 * of a known user. A /watch poll returns the first ringing call, the last unread message and the
 * unread count. /push-tokens records the token, and calls/<id>/decline or status changes the
 * call's state. A body that is not valid JSON gets 400.
 */
public final class ApiServer {
    private static final class User {
        String accessToken, refreshToken;
    }

    private static final class Call {
        String toUserId, conversationId, callId, title, kind, state = "ringing";
    }

    private static final class Message {
        String id, toUserId, conversationId, title, body;
        boolean read;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, String> pushTokens = new LinkedHashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private HttpServer server;
    private int failures;
    private int nextId;

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a user; returns {accessToken, refreshToken}. */
    public synchronized String[] addUser(String userId) {
        User user = new User();
        users.put(userId, user);
        rotate(user);
        return new String[] {user.accessToken, user.refreshToken};
    }

    /** The other party calls toUserId; returns the new call's sessionId. */
    public synchronized String placeCall(String toUserId, String title, String kind) {
        Call call = new Call();
        String sessionId = "s" + (++nextId);
        call.toUserId = toUserId;
        call.conversationId = "c-" + sessionId;
        call.callId = "call-" + sessionId;
        call.title = title;
        call.kind = kind == null ? "audio" : kind;
        calls.put(sessionId, call);
        return sessionId;
    }

    /** The other party sends a message; returns its id. */
    public synchronized String sendMessage(String toUserId, String conversationId, String title, String body) {
        Message message = new Message();
        message.id = "m" + (++nextId);
        message.toUserId = toUserId;
        message.conversationId = conversationId;
        message.title = title;
        message.body = body;
        messages.add(message);
        return message.id;
    }

    /** The user reads a conversation (as the app would through its own requests). */
    public synchronized void markRead(String userId, String conversationId) {
        for (Message message : messages) {
            if (message.toUserId.equals(userId) && message.conversationId.equals(conversationId)) {
                message.read = true;
            }
        }
    }

    /** The access token stops being accepted; the refresh token stays valid. */
    public synchronized void expireAccessToken(String userId) {
        users.get(userId).accessToken = null;
    }

    /** The caller hangs up before the call is taken. */
    public synchronized void endCall(String sessionId) {
        calls.get(sessionId).state = "ended";
    }

    /** ringing, declined, accepted or ended; null for an unknown call. */
    public synchronized String callState(String sessionId) {
        Call call = calls.get(sessionId);
        return call == null ? null : call.state;
    }

    /** Registered push tokens, token -> userId. */
    public synchronized Map<String, String> pushTokens() {
        return new LinkedHashMap<>(pushTokens);
    }

    /** How many requests reached a path below the base, e.g. "/watch" or "/auth/refresh". */
    public synchronized int count(String path) {
        return counts.getOrDefault(path, 0);
    }

    /** The next count polls of /watch are answered 503. */
    public synchronized void failWatch(int count) {
        failures = count;
    }

    private void rotate(User user) {
        user.accessToken = "a-" + UUID.randomUUID();
        user.refreshToken = "r-" + UUID.randomUUID();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                String path = exchange.getRequestURI().getPath().substring("/api/v1".length());
                counts.merge(path, 1, Integer::sum);
                boolean fail = path.equals("/watch") && failures-- > 0;
                status = fail ? 503 : answer(exchange.getRequestMethod(), path,
                        exchange.getRequestHeaders().getFirst("Authorization"),
                        body.isEmpty() ? new JSONObject() : new JSONObject(body), answer);
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int answer(String method, String path, String auth, JSONObject body, JSONObject answer) throws JSONException {
        if (!method.equals("GET") && !method.equals("POST")) {
            return 405;
        }
        if (path.equals("/auth/refresh")) {
            for (User user : users.values()) {
                if (user.refreshToken.equals(body.optString("refreshToken"))) {
                    rotate(user);
                    answer.put("accessToken", user.accessToken).put("refreshToken", user.refreshToken);
                    return 200;
                }
            }
            return 401;
        }
        String userId = null;
        for (Map.Entry<String, User> entry : users.entrySet()) {
            if (auth != null && auth.equals("Bearer " + entry.getValue().accessToken)) {
                userId = entry.getKey();
            }
        }
        if (userId == null) {
            return 401;
        }
        if (path.equals("/watch") && method.equals("GET")) {
            answer.put("incomingCall", JSONObject.NULL).put("directMessage", JSONObject.NULL);
            for (Map.Entry<String, Call> entry : calls.entrySet()) {
                Call call = entry.getValue();
                if (call.toUserId.equals(userId) && call.state.equals("ringing") && answer.isNull("incomingCall")) {
                    answer.put("incomingCall", new JSONObject().put("sessionId", entry.getKey())
                            .put("conversationId", call.conversationId).put("callId", call.callId)
                            .put("title", call.title).put("kind", call.kind));
                }
            }
            int unread = 0;
            for (Message message : messages) {
                if (message.toUserId.equals(userId) && !message.read) {
                    unread++;
                    answer.put("unreadTitle", message.title).put("directMessage", new JSONObject()
                            .put("conversationId", message.conversationId).put("messageId", message.id)
                            .put("title", message.title).put("body", message.body));
                }
            }
            answer.put("unreadCount", unread).put("unreadTitle", unread == 0 ? JSONObject.NULL : answer.get("unreadTitle"));
            return 200;
        }
        if (path.equals("/push-tokens") && method.equals("POST")) {
            if (body.optString("token").isEmpty()) {
                return 400;
            }
            pushTokens.put(body.getString("token"), userId);
            return 200;
        }
        String[] parts = path.split("/");
        if (parts.length == 4 && parts[1].equals("calls") && method.equals("POST")) {
            Call call = calls.get(parts[2]);
            if (call == null || !call.toUserId.equals(userId)) {
                return 404;
            }
            if (parts[3].equals("decline")) {
                call.state = "declined";
                return 200;
            }
            String status = body.optString("status");
            if (parts[3].equals("status") && (status.equals("accepted") || status.equals("declined"))) {
                call.state = status;
                return 200;
            }
            return 400;
        }
        return 404;
    }
}
