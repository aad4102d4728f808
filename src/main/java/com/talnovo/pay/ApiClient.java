/*
 * Sends JSON requests and a multipart document upload to the configured API on a pool of three
 * background threads, and hands each outcome to a callback on the thread of the given handler.
 * Every request gets the same headers from configure, including the stored session cookie. Any
 * session Set-Cookie in a response updates or clears that store, so a session set by one call is
 * sent on later calls. Every outcome, success or thrown error, becomes a Response, which derives
 * an ok check, a Portuguese user message, an error code and a diagnostic reference from status,
 * parsed JSON, raw body and failure.
 */
package com.talnovo.pay;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    /**
     * Called once per request, on the thread of mainHandler, never on the worker thread.
     */
    interface Callback { void complete(Response response); }

    /**
     * Requests built in this class set either json or failure, never both. status stays 0 when no
     * response code was read.
     */
    static final class Response {
        final int status; final JSONObject json; final String body; final Throwable failure; final String requestId;
        Response(int status, JSONObject json, String body, Throwable failure, String requestId) {
            this.status = status; this.json = json; this.body = body; this.failure = failure; this.requestId = requestId;
        }
        /**
         * A 2xx response whose JSON has no "success" field counts as ok, and so does an empty
         * body, which becomes an empty object; a 200 with {"success":false} does not.
         */
        boolean ok() { return failure == null && status >= 200 && status < 300 && json != null && json.optBoolean("success", true); }
        boolean unauthorized() { return status == 401; }
        /**
         * Recognises a 404 served as an HTML page, or one whose body failed to parse as JSON,
         * rather than a JSON error from the API; for example a 404 with a body starting "<!DOCTYPE
         * html>" returns true.
         */
        boolean serverApiMissing() {
            String text = body == null ? "" : body.trim().toLowerCase();
            return status == 404 && (failure instanceof JSONException || text.startsWith("<!doctype") || text.startsWith("<html"));
        }
        /**
         * Order matters: transport failures are checked before the server's own "message", and
         * that message wins over the status defaults, so a 429 carrying a JSON message shows the
         * server text. A SecurityException from the HTTPS check in request gets the HTTPS message.
         */
        String message() {
            if (serverApiMissing()) return "O servidor ainda não recebeu a atualização necessária para o aplicativo nativo. Código: MOBILE_API_MISSING.";
            if (failure instanceof JSONException && status > 0) return "O servidor devolveu uma resposta incompatível com o aplicativo. Código: INVALID_SERVER_RESPONSE.";
            if (failure instanceof UnknownHostException) return "Não foi possível localizar o servidor. Confira o DNS ou a conexão com a internet.";
            if (failure instanceof SocketTimeoutException) return "O servidor demorou demais para responder. Tente novamente em instantes.";
            if (failure instanceof SSLException || failure instanceof SecurityException) return "Não foi possível estabelecer uma conexão HTTPS segura com o servidor.";
            if (failure instanceof ConnectException || failure instanceof NoRouteToHostException) return "O servidor não está acessível por esta rede no momento.";
            if (failure != null) return "Não foi possível acessar o servidor. Confira sua conexão e tente novamente.";
            if (json != null && !Ui.isBlank(json.optString("message"))) return json.optString("message");
            if (status == 429) return "Muitas tentativas. Aguarde alguns minutos.";
            if (status >= 500) return "O serviço está temporariamente indisponível.";
            return "Não foi possível concluir a operação.";
        }
        /**
         * Without JSON the code is the exception class name in upper case, e.g. a read timeout
         * gives "SOCKETTIMEOUTEXCEPTION"; with JSON it tries error.code, then code, then "HTTP_"
         * plus the status.
         */
        String errorCode() {
            if (json == null) return failure == null ? "HTTP_" + status : failure.getClass().getSimpleName().toUpperCase();
            JSONObject error = json.optJSONObject("error"); String code = error == null ? "" : error.optString("code");
            if (Ui.isBlank(code)) code = json.optString("code");
            if (Ui.isBlank(code)) code = status > 0 ? "HTTP_" + status : "NETWORK_ERROR";
            return code;
        }
        /**
         * Prefers the X-Request-Id header, then request_id or requestId from the body; for a 503
         * with an empty JSON body and no id this yields "HTTP_503 • HTTP 503".
         */
        String diagnosticReference() {
            String id = requestId; if (Ui.isBlank(id) && json != null) id = json.optString("request_id", json.optString("requestId"));
            String base = errorCode() + " • HTTP " + (status > 0 ? status : "sem resposta");
            return Ui.isBlank(id) ? base : base + " • " + id;
        }
    }

    private final Context context;
    private final Handler mainHandler;
    private final SecureSessionStore sessionStore;
    /**
     * At most three requests run at once and the rest queue, so callbacks may arrive in a
     * different order from the calls.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    ApiClient(Context context, Handler mainHandler) {
        // Keeps the application context, so the client holds no reference to an Activity passed
        // in.
        this.context = context.getApplicationContext();
        this.mainHandler = mainHandler;
        this.sessionStore = new SecureSessionStore(context);
    }

    /**
     * Only checks that a cookie pair is stored locally; it does not ask the server whether the
     * session is still valid.
     */
    boolean hasSession() { return sessionStore.load() != null; }

    void clearSession() { sessionStore.clear(); }

    /**
     * Interrupts running requests and drops queued ones, whose callbacks then never run; later
     * calls are rejected by the executor.
     */
    void shutdown() { executor.shutdownNow(); }

    void get(String path, Callback callback) { request("GET", path, null, null, callback); }

    void delete(String path, Callback callback) { request("DELETE", path, null, null, callback); }

    void post(String path, JSONObject body, Callback callback) { request("POST", path, body, null, callback); }

    void post(String path, JSONObject body, String idempotencyKey, Callback callback) { request("POST", path, body, idempotencyKey, callback); }

    void patch(String path, JSONObject body, Callback callback) { request("PATCH", path, body, null, callback); }

    /**
     * Headers are set in configure before the body is written, because opening the output stream
     * starts sending the request.
     */
    private void request(String method, String path, JSONObject body, String idempotencyKey, Callback callback) {
        executor.execute(() -> {
            HttpURLConnection connection = null; int status = 0; String raw = "";
            String requestId = "";
            try {
                // A path without a leading slash gets one, so "wallet" and "/wallet" build the
                // same URL.
                URL url = new URL(AppConfig.API_BASE + (path.startsWith("/") ? path : "/" + path));
                // Any non-HTTPS URL is refused before connecting; the exception reaches the catch
                // below and maps to the HTTPS message in Response.message.
                if (!"https".equalsIgnoreCase(url.getProtocol())) throw new SecurityException("HTTPS obrigatório");
                connection = (HttpURLConnection) url.openConnection();
                configure(connection, method);
                if (idempotencyKey != null) connection.setRequestProperty("Idempotency-Key", idempotencyKey);
                if (body != null) {
                    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Streams the body without buffering it again; the declared length must equal
                    // bytes.length exactly or the write fails.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                }
                status = connection.getResponseCode();
                requestId = connection.getHeaderField("X-Request-Id");
                // The cookie is taken before the body is read, so a session change is stored even
                // if the body later fails to parse.
                captureCookie(connection);
                raw = read(connection, status);
                // A body that is not JSON throws JSONException, which is delivered with the status
                // and raw text so serverApiMissing and message can classify it.
                JSONObject json = Ui.isBlank(raw) ? new JSONObject() : new JSONObject(raw);
                deliver(callback, new Response(status, json, raw, null, requestId));
            } catch (Throwable error) {
                deliver(callback, new Response(status, null, raw, error, requestId));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Reads the whole file from the content URI, checks its size and posts it as multipart to
     * /verification/documents. Sizes from 1 byte up to exactly 10 × 1024 × 1024 = 10485760 bytes
     * are accepted.
     */
    void uploadVerification(Uri uri, String documentType, Callback callback) {
        executor.execute(() -> {
            HttpURLConnection connection = null; int status = 0; String raw = "";
            String requestId = "";
            try {
                ContentResolver resolver = context.getContentResolver();
                // The boundary is "----FGPay" plus 32 hex digits from a random UUID, chosen fresh
                // per upload.
                String boundary = "----FGPay" + UUID.randomUUID().toString().replace("-", "");
                // O nome enviado vem do nome de exibição do arquivo, com caracteres fora de [A-Za-z0-9._-] trocados por "_".
                String displayName = safeFileName(displayName(resolver, uri));
                String mime = normalizeUploadMime(displayName, resolver.getType(uri));
                byte[] file = readAllBytes(resolver, uri);
                // Size errors come back as failures with status 0, so the user sees the generic
                // connection message and errorCode gives e.g. "ILLEGALSTATEEXCEPTION", not
                // "EMPTY_FILE".
                if (file.length == 0) throw new IllegalStateException("EMPTY_FILE");
                if (file.length > 10 * 1024 * 1024) throw new IllegalArgumentException("FILE_TOO_LARGE");
                byte[] body = buildVerificationMultipart(boundary, documentType, displayName, mime, file);

                URL url = new URL(AppConfig.API_BASE + "/verification/documents");
                connection = (HttpURLConnection) url.openConnection();
                configure(connection, "POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                // Asks the server to close the socket after this response instead of keeping it
                // open for reuse.
                connection.setRequestProperty("Connection", "close");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); output.flush(); }
                status = connection.getResponseCode();
                requestId = connection.getHeaderField("X-Request-Id");
                captureCookie(connection);
                raw = read(connection, status);
                JSONObject json = Ui.isBlank(raw) ? new JSONObject() : new JSONObject(raw);
                deliver(callback, new Response(status, json, raw, null, requestId));
            } catch (Throwable error) {
                deliver(callback, new Response(status, null, raw, error, requestId));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Connect timeout is 18 s and read timeout 30 s. Redirects are not followed, so a 3xx comes
     * back as its own status and is never ok. The cookie header is sent only when a session is
     * stored.
     */
    private void configure(HttpURLConnection connection, String method) throws Exception {
        connection.setRequestMethod(method);
        connection.setConnectTimeout(18000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Language", "pt-BR,pt;q=0.9");
        connection.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
        connection.setRequestProperty("Origin", AppConfig.SITE_ORIGIN);
        connection.setRequestProperty("Referer", AppConfig.SITE_ORIGIN + "/app/");
        connection.setRequestProperty("X-Requested-With", BuildConfig.APPLICATION_ID);
        String cookie = sessionStore.load();
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
    }

    /**
     * Only Set-Cookie values that start with SESSION_COOKIE plus "=" are used, and only the
     * name=value part before the first ";" is kept. "name=abc; Path=/; HttpOnly" saves "name=abc",
     * while "name=" or any value containing max-age=0 clears the store. The null-key check skips
     * the status-line entry in the header map.
     */
    private void captureCookie(HttpURLConnection connection) {
        Map<String, List<String>> headers = connection.getHeaderFields();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String value : header.getValue()) {
                if (!value.startsWith(AppConfig.SESSION_COOKIE + "=")) continue;
                String pair = value.split(";", 2)[0];
                if (pair.endsWith("=") || value.toLowerCase().contains("max-age=0")) sessionStore.clear();
                else sessionStore.save(pair);
            }
        }
    }

    /**
     * Copies the whole stream into memory in 16 KiB chunks; the size limits are checked by the
     * caller only after this returns.
     */
    private static byte[] readAllBytes(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream input = new BufferedInputStream(resolver.openInputStream(uri))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[16384]; int read;
            while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    /**
     * Writes the document_type field first, then the file part with its filename and type, then
     * the closing boundary; the extra 1024 bytes of capacity leave room for those headers.
     */
    private static byte[] buildVerificationMultipart(String boundary, String documentType, String displayName, String mime, byte[] file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(file.length + 1024);
        part(out, boundary, "document_type", documentType);
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + displayName + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(file);
        // The leading CRLF ends the file bytes, and the trailing "--" marks the final boundary.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /**
     * The reported type is kept only if it is PDF, JPEG or PNG; otherwise the extension decides,
     * and the reported type or octet-stream is the last resort. Reported "image/jpg" with name
     * "scan.JPG" gives "image/jpeg", and "image/heic" with "photo.heic" stays "image/heic".
     */
    private static String normalizeUploadMime(String displayName, String reported) {
        String mime = reported == null ? "" : reported.trim().toLowerCase();
        if (mime.equals("application/pdf") || mime.equals("image/jpeg") || mime.equals("image/png")) return mime;
        String name = displayName == null ? "" : displayName.toLowerCase();
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        return mime.isEmpty() ? "application/octet-stream" : mime;
    }

    /**
     * Status 400 and above read the error stream, which can be null and then yields an empty body.
     * The text is always decoded as UTF-8, whatever charset the response declares.
     */
    private static String read(HttpURLConnection connection, int status) throws Exception {
        InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (input == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder out = new StringBuilder(); char[] buffer = new char[4096]; int read;
            while ((read = reader.read(buffer)) != -1) out.append(buffer, 0, read);
            return out.toString();
        }
    }

    /**
     * Moves the callback onto the handler's thread, so UI code can use the Response directly.
     */
    private void deliver(Callback callback, Response response) { mainHandler.post(() -> callback.complete(response)); }

    /**
     * Writes one plain text form field with its boundary line, header, blank line and value.
     */
    private static void part(OutputStream out, String boundary, String name, String value) throws Exception {
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(value.getBytes(StandardCharsets.UTF_8)); out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {}
        // Used when the provider returns no row or no name, or the query throws.
        return "documento";
    }

    /**
     * For example "Meu RG (1).pdf" becomes "Meu_RG__1_.pdf".
     */
    private static String safeFileName(String name) { return name.replaceAll("[^A-Za-z0-9._-]", "_"); }
}
