/*
 * Stand-in for the app's two HTTPS servers, which these machines can't reach: the wallet API
 * (https://app.demo-wallet.example/internal) and the update server
 * (https://nimbus.example/download/update.php). A plain JDK HttpsServer on 127.0.0.1:443, run
 * inside the JVM that runs Robolectric; stubs/hosts points both names here and the build makes its
 * certificate. State lives in memory, seeded from stubs/seed.properties, and every reply is
 * computed from the request and that state. Tests call start(), read the state, and play the
 * support agent with agentReply().
 */
package com.talnovo.pay.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private static final long WAIT_MS = 20_000L;
    private static StandInServer running;

    private final Object lock = new Object();
    private final Properties seed = new Properties();
    private final Set<String> sessions = new HashSet<>();
    private final List<Map<String, Object>> transactions = new ArrayList<>();
    private final Map<String, Map<String, Object>> transfersByKey = new HashMap<>();
    private final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
    private final List<Map<String, Object>> conversations = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> messages = new HashMap<>();
    private final List<Map<String, Object>> notifications = new ArrayList<>();
    private final List<Map<String, Object>> documents = new ArrayList<>();
    private long balanceCents;
    private String newestVersion;
    private long nextId;

    /** Starts the server once per JVM and seeds a fresh state on every call. */
    public static synchronized StandInServer start() throws Exception {
        if (running == null) {
            StandInServer server = new StandInServer();
            try (InputStream in = new FileInputStream(System.getProperty("stub.seed", "stubs/seed.properties"))) {
                server.seed.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            server.listen();
            running = server;
        }
        running.reset();
        return running;
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(factory.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt in front of the JDK's providers, and JSSE's server side can't
        // build its tables from Conscrypt's EC parameters. They are built once per JVM, here, with
        // the JDK's own providers first.
        List<Provider> front = new ArrayList<>();
        for (Provider provider : Security.getProviders()) {
            if (provider.getName().equals("SUN")) break;
            front.add(provider);
        }
        for (Provider provider : front) Security.removeProvider(provider.getName());
        try {
            tls.createSSLEngine();
        } finally {
            for (int index = 0; index < front.size(); index++) Security.insertProviderAt(front.get(index), index + 1);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    private void reset() {
        synchronized (lock) {
            sessions.clear();
            transactions.clear();
            transfersByKey.clear();
            devices.clear();
            conversations.clear();
            messages.clear();
            notifications.clear();
            documents.clear();
            balanceCents = Long.parseLong(seed("merchant.balance_cents"));
            newestVersion = seed("update.version");
            nextId = 1;
            lock.notifyAll();
        }
    }

    // ---- what tests read and do ----

    public String seed(String key) { return seed.getProperty(key, ""); }

    public long balanceCents() { synchronized (lock) { return balanceCents; } }

    public List<Map<String, Object>> transactions() { synchronized (lock) { return new ArrayList<>(transactions); } }

    /** Registered devices by installation id. */
    public Map<String, Map<String, Object>> devices() { synchronized (lock) { return new LinkedHashMap<>(devices); } }

    /** Stored documents, each with its "bytes". */
    public List<Map<String, Object>> documents() { synchronized (lock) { return new ArrayList<>(documents); } }

    public List<Map<String, Object>> notifications() { synchronized (lock) { return new ArrayList<>(notifications); } }

    public List<Map<String, Object>> conversations() { synchronized (lock) { return new ArrayList<>(conversations); } }

    /** Publishes another newest app version on the update server. */
    public void publishVersion(String version) { synchronized (lock) { newestVersion = version; } }

    /**
     * An agent answers the open conversation: the message is stored, the conversation moves to
     * in_progress, an unread support notification is stored and every waiting poll wakes up.
     */
    public void agentReply(String text) {
        synchronized (lock) {
            Map<String, Object> conversation = openConversation();
            if (conversation == null) throw new IllegalStateException("no open conversation");
            addMessage(conversation, "agent", "Equipe de suporte", text);
            conversation.put("status", "in_progress");
            notifications.add(map("id", nextId++, "route", "support", "event_type", "support.message", "read", false,
                    "title", "Nova mensagem do suporte", "body", text));
            lock.notifyAll();
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        String cookie = null;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/download/update.php")) {
                reply = toJson(update());
            } else if (!path.startsWith("/internal/")) {
                status = 404;
                reply = toJson(failure("Rota não encontrada."));
            } else {
                Object[] result = api(exchange, exchange.getRequestMethod(), path.substring("/internal".length()), body);
                status = (Integer) result[0];
                reply = toJson(result[1]);
                cookie = (String) result[2];
            }
        } catch (RuntimeException | JSONException error) {
            status = 500;
            reply = toJson(failure("Erro interno: " + error));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("X-Request-Id", UUID.randomUUID().toString());
        if (cookie != null) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** Returns {status, body, Set-Cookie or null}. */
    private Object[] api(HttpExchange exchange, String method, String path, byte[] body) throws JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> request = type != null && type.startsWith("application/json") && body.length > 0
                ? fields(new String(body, StandardCharsets.UTF_8)) : new HashMap<>();
        String route = method + " " + path;
        if (route.equals("POST /auth/login")) return login(request);
        String[] parts = path.split("/");
        synchronized (lock) {
            if (!sessions.contains(sessionId(exchange.getRequestHeaders().getFirst("Cookie")))) {
                return reply(401, failure("Sessão expirada. Entre novamente."));
            }
            if (route.equals("GET /wallet")) return ok(wallet());
            if (route.equals("POST /pix/transfers")) return transfer(request, exchange.getRequestHeaders().getFirst("Idempotency-Key"));
            if (route.equals("GET /support/current")) return ok(supportCurrent());
            if (route.equals("POST /support/conversations")) return openTicket(request);
            if (route.startsWith("GET /mobile/notifications")) {
                int limit = Integer.parseInt(query(exchange, "limit", "20"));
                List<Map<String, Object>> newest = new ArrayList<>(notifications);
                Collections.reverse(newest);
                return ok(map("notifications", newest.subList(0, Math.min(limit, newest.size()))));
            }
            if (parts.length == 5 && route.startsWith("POST /mobile/notifications/") && parts[4].equals("read")) {
                for (Map<String, Object> item : notifications) {
                    if (String.valueOf(item.get("id")).equals(parts[3])) {
                        item.put("read", true);
                        return ok(item);
                    }
                }
                return reply(404, failure("Notificação não encontrada."));
            }
            if (route.equals("POST /mobile/push/register")) {
                String installation = text(request.get("installation_id"));
                if (installation.isEmpty() || text(request.get("fcm_token")).isEmpty()) return reply(422, failure("Dispositivo inválido."));
                devices.put(installation, request);
                return ok(request);
            }
            if (route.equals("POST /mobile/push/unregister")) {
                devices.remove(text(request.get("installation_id")));
                return ok(map());
            }
            if (route.equals("POST /verification/documents")) return document(type, body);
            if (parts.length == 5 && path.startsWith("/support/conversations/")) {
                Map<String, Object> conversation = conversation(parts[3]);
                if (conversation == null) return reply(404, failure("Atendimento não encontrado."));
                if (route.endsWith("/wait")) return ok(waitForMessages(conversation, Long.parseLong(query(exchange, "after", "0"))));
                if (route.startsWith("POST") && parts[4].equals("close")) {
                    conversation.put("status", "closed");
                    lock.notifyAll();
                    return ok(conversation);
                }
                if (route.startsWith("POST") && parts[4].equals("messages")) {
                    if ("closed".equals(conversation.get("status"))) return reply(409, failure("Este atendimento já foi encerrado."));
                    String text = text(request.get("message"));
                    if (text.isEmpty()) return reply(422, failure("Digite uma mensagem."));
                    Map<String, Object> message = addMessage(conversation, "merchant", seed("merchant.name"), text);
                    lock.notifyAll();
                    return ok(message);
                }
            }
            return reply(404, failure("Rota não encontrada."));
        }
    }

    private Object[] login(Map<String, Object> request) {
        if (!seed("merchant.email").equalsIgnoreCase(text(request.get("email")))
                || !seed("merchant.password").equals(text(request.get("password")))) {
            return reply(401, failure("E-mail ou senha inválidos."));
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        synchronized (lock) { sessions.add(sid); }
        Map<String, Object> push = map("enabled", Boolean.parseBoolean(seed("push.enabled")), "project_id", seed("push.project_id"),
                "sender_id", seed("push.sender_id"), "application_id", seed("push.application_id"), "api_key", seed("push.api_key"));
        Object[] result = ok(map("merchant", merchant(), "push", push));
        result[2] = "fgpay.sid=" + sid + "; Path=/; HttpOnly; Secure; SameSite=Lax";
        return result;
    }

    private Map<String, Object> wallet() {
        List<Map<String, Object>> newest = new ArrayList<>(transactions);
        Collections.reverse(newest);
        return map("merchant", merchant(), "balance_cents", balanceCents, "transactions", newest);
    }

    private Object[] transfer(Map<String, Object> request, String idempotencyKey) {
        if (idempotencyKey != null && transfersByKey.containsKey(idempotencyKey)) return ok(transfersByKey.get(idempotencyKey));
        String key = text(request.get("pix_key"));
        long amount = request.get("amount_cents") instanceof Number ? ((Number) request.get("amount_cents")).longValue() : 0L;
        if (key.isEmpty()) return reply(422, failure("Informe a chave PIX."));
        if (amount <= 0) return reply(422, failure("Informe um valor maior que zero."));
        if (amount > balanceCents) return reply(422, failure("Saldo insuficiente."));
        balanceCents -= amount;
        String recipient = text(request.get("recipient_name"));
        Map<String, Object> transaction = map("id", nextId++, "description", "PIX enviado para " + (recipient.isEmpty() ? key : recipient),
                "amount_cents", -amount, "status", "completed", "created_at", now(), "pix_key", key,
                "key_type", text(request.get("key_type")), "recipient_name", recipient, "txid", text(request.get("txid")));
        transactions.add(transaction);
        if (idempotencyKey != null) transfersByKey.put(idempotencyKey, transaction);
        notifications.add(map("id", nextId++, "route", "wallet", "event_type", "pix.sent", "read", false,
                "title", "PIX enviado", "body", transaction.get("description")));
        return ok(transaction);
    }

    private Map<String, Object> supportCurrent() {
        Map<String, Object> open = openConversation();
        List<Map<String, Object>> recent = new ArrayList<>();
        for (int index = conversations.size() - 1; index >= 0; index--) {
            Map<String, Object> item = conversations.get(index);
            if ("closed".equals(item.get("status"))) {
                recent.add(map("subject", item.get("subject"), "status", item.get("status"),
                        "last_message_at", item.get("last_message_at"), "created_at", item.get("created_at")));
            }
        }
        return map("conversation", open, "messages", open == null ? new ArrayList<>() : messages.get(open.get("public_id")),
                "recent", recent);
    }

    private Object[] openTicket(Map<String, Object> request) {
        if (openConversation() != null) return reply(409, failure("Já existe um atendimento em aberto."));
        String text = text(request.get("message"));
        if (text.isEmpty()) return reply(422, failure("Digite uma mensagem para iniciar o atendimento."));
        String id = "sup_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String subject = text(request.get("subject"));
        Map<String, Object> conversation = map("public_id", id, "subject", subject.isEmpty() ? "Atendimento" : subject,
                "category", text(request.get("category")), "status", "waiting", "created_at", now(), "last_message_at", now());
        conversations.add(conversation);
        messages.put(id, new ArrayList<>());
        addMessage(conversation, "merchant", seed("merchant.name"), text);
        return ok(conversation);
    }

    /** Holds the poll until a message newer than after exists, the ticket closes or WAIT_MS pass. */
    private List<Map<String, Object>> waitForMessages(Map<String, Object> conversation, long after) {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            List<Map<String, Object>> newer = new ArrayList<>();
            for (Map<String, Object> message : messages.get(conversation.get("public_id"))) {
                if ((Long) message.get("id") > after) newer.add(message);
            }
            long left = deadline - System.currentTimeMillis();
            if (!newer.isEmpty() || "closed".equals(conversation.get("status")) || left <= 0
                    || !conversations.contains(conversation)) {
                return newer;
            }
            try {
                lock.wait(left);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return newer;
            }
        }
    }

    private Object[] document(String type, byte[] body) {
        String boundary = type == null || !type.contains("boundary=") ? "" : type.substring(type.indexOf("boundary=") + 9);
        Map<String, Object> fields = new HashMap<>();
        Map<String, Object> file = null;
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // A leading CRLF is added so that the first delimiter matches like the others.
        byte[] data = ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        int position = boundary.isEmpty() ? -1 : indexOf(data, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length + 2;
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headerEnd < 0 ? -1 : indexOf(data, delimiter, headerEnd + 4);
            if (next < 0) break;
            String headers = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headerEnd + 4, next);
            String name = attribute(headers, "name");
            if ("file".equals(name)) {
                String contentType = "";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) contentType = line.substring(13).trim();
                }
                file = map("filename", attribute(headers, "filename"), "content_type", contentType, "bytes", content);
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            position = next;
        }
        if (file == null || ((byte[]) file.get("bytes")).length == 0) return reply(422, failure("Envie um arquivo com conteúdo."));
        Map<String, Object> stored = map("id", nextId++, "status", "under_review", "document_type", text(fields.get("document_type")));
        stored.putAll(file);
        documents.add(stored);
        return ok(map("id", stored.get("id"), "status", "under_review"));
    }

    private Map<String, Object> update() {
        String version;
        synchronized (lock) { version = newestVersion; }
        return map("available", !version.isEmpty(), "version", version, "download_page", seed("update.download_page"),
                "download_url", seed("update.download_url").replace("{version}", version));
    }

    // ---- helpers ----

    private Map<String, Object> merchant() { return map("code", seed("merchant.code"), "name", seed("merchant.name")); }

    private Map<String, Object> openConversation() {
        for (Map<String, Object> item : conversations) if (!"closed".equals(item.get("status"))) return item;
        return null;
    }

    private Map<String, Object> conversation(String id) {
        for (Map<String, Object> item : conversations) if (item.get("public_id").equals(id)) return item;
        return null;
    }

    private Map<String, Object> addMessage(Map<String, Object> conversation, String senderType, String senderName, String text) {
        Map<String, Object> message = map("id", nextId++, "sender_type", senderType, "sender_name", senderName,
                "message", text, "created_at", now());
        messages.get(conversation.get("public_id")).add(message);
        conversation.put("last_message_at", message.get("created_at"));
        return message;
    }

    private String sessionId(String cookies) {
        if (cookies == null) return null;
        for (String pair : cookies.split(";")) {
            if (pair.trim().startsWith("fgpay.sid=")) return pair.trim().substring("fgpay.sid=".length());
        }
        return null;
    }

    private static String query(HttpExchange exchange, String name, String fallback) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return fallback;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf("; " + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int index = Math.max(0, from); index <= data.length - pattern.length; index++) {
            for (int offset = 0; offset < pattern.length; offset++) if (data[index + offset] != pattern[offset]) continue outer;
            return index;
        }
        return -1;
    }

    private static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

    private static String text(Object value) { return value == null ? "" : String.valueOf(value).trim(); }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int index = 0; index + 1 < pairs.length; index += 2) out.put((String) pairs[index], pairs[index + 1]);
        return out;
    }

    /** The fields of a JSON object sent by the app. */
    private static Map<String, Object> fields(String body) throws JSONException {
        Map<String, Object> out = new HashMap<>();
        JSONObject json = new JSONObject(body);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, json.opt(key));
        }
        return out;
    }

    private static String toJson(Object value) { return JSONObject.wrap(value).toString(); }

    private static Map<String, Object> failure(String message) { return map("success", false, "message", message); }

    private static Object[] reply(int status, Object body) { return new Object[] {status, body, null}; }

    private static Object[] ok(Object data) { return reply(200, map("success", true, "message", "OK", "data", data)); }
}
