/*
 * Sends the app's requests to one server over HTTPS and returns either parsed JSON (request,
 * requestLong), raw bytes (downloadBytes) or a WHEP answer from an absolute address outside the
 * base URL (whepRequest). API calls all pass through call: open sets up the connection, write
 * sends an optional UTF-8 body, read takes the whole answer, and a non-2xx status becomes
 * ApiException. The session token is the only mutable state. open adds it as a Bearer header to
 * API calls once it is non-empty, but whepRequest never sends it. Each call opens its own
 * connection and disconnects it when done.
 */
package com.elvero.streamhub.nativeapp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// HTTPS calls to the StreamHub server with the platform's standard certificate and host-name checks.
// The credentials travel in the login request's body; afterwards the session token authorizes every call.
final class ApiClient {
    /**
     * The connect timeout covers every call. Read timeouts are in milliseconds: 15 s for ordinary
     * calls, downloads and WHEP, and 2 min for requestLong.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final int LONG_READ_TIMEOUT_MS = 120000;

    private final String baseUrl;
    /**
     * volatile, so a token set on one thread is seen by requests running on others. An empty token
     * means no Authorization header is sent.
     */
    private volatile String sessionToken = "";

    ApiClient(String baseUrl, String username, String password) {
        this.baseUrl = baseUrl.trim().replaceAll("/+$", "");
    }

    String baseUrl() { return baseUrl; }

    /**
     * A null token is stored as empty, which open treats as signed out.
     */
    void setSessionToken(String token) { sessionToken = token == null ? "" : token; }

    JSONObject request(String method, String path, JSONObject body) throws Exception {
        return requestJson(method, path, body, READ_TIMEOUT_MS);
    }

    // The server's YouTube calls can take a long time.
    JSONObject requestLong(String method, String path, JSONObject body) throws Exception {
        return requestJson(method, path, body, LONG_READ_TIMEOUT_MS);
    }

    byte[] downloadBytes(String path) throws Exception {
        return call("GET", path, null, READ_TIMEOUT_MS);
    }

    // WHEP signalling goes to the channel's signed watch link, whose token authorizes it.
    WhepResponse whepRequest(String method, String absoluteUrl, String body, String contentType) throws Exception {
        HttpsURLConnection connection = open(absoluteUrl, method, READ_TIMEOUT_MS, false);
        try {
            if (body != null) write(connection, body, contentType);
            int code = connection.getResponseCode();
            byte[] data = read(connection, code);
            // The answer body is read before this check and is dropped on failure; only the status
            // code reaches WhepException.
            if (code < 200 || code >= 300) throw new WhepException(code);
            String location = connection.getHeaderField("Location");
            String type = connection.getContentType();
            // A relative Location such as "/rtc/t/1/session/abc" is resolved against the request
            // URL into an absolute session address. No Location gives null, and no content type
            // gives an empty string.
            return new WhepResponse(code, location == null ? null : new URL(new URL(absoluteUrl), location).toString(),
                    type == null ? "" : type, new String(data, StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private JSONObject requestJson(String method, String path, JSONObject body, int readTimeout) throws Exception {
        String text = new String(call(method, path, body == null ? null : body.toString(), readTimeout), StandardCharsets.UTF_8);
        // An empty or whitespace-only body, as with a 204, gives an empty JSONObject instead of a
        // parse error.
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    // One API call with the session token; a non-2xx answer becomes ApiException with the server's error.
    private byte[] call(String method, String path, String json, int readTimeout) throws Exception {
        HttpsURLConnection connection = open(baseUrl + path, method, readTimeout, true);
        try {
            if (json != null) write(connection, json, "application/json; charset=utf-8");
            int code = connection.getResponseCode();
            // The body is read before the status check so that apiError can pull the server's
            // message out of an error answer.
            byte[] data = read(connection, code);
            if (code < 200 || code >= 300) throw apiError(code, data);
            return data;
        } finally {
            connection.disconnect();
        }
    }

    private HttpsURLConnection open(String url, String method, int readTimeout, boolean withSession) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        if (withSession && !sessionToken.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
        return connection;
    }

    private static void write(HttpsURLConnection connection, String body, String contentType) throws Exception {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // Output mode and Content-Type must be set before getOutputStream opens the body, and
        // getResponseCode is called only after the stream is closed.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream output = connection.getOutputStream()) { output.write(data); }
    }

    private static byte[] read(HttpsURLConnection connection, int code) throws Exception {
        // Codes of 400 and above are read from getErrorStream, because getInputStream throws for
        // them. getErrorStream can be null when there is no body, which gives an empty array.
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) return new byte[0];
        try (InputStream input = stream) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) > 0; ) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    private static ApiException apiError(int code, byte[] data) {
        String error = "";
        // A body that is not a JSON object, or has no "error" field, leaves error empty, and the
        // generic message with the status code is used instead.
        try { error = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("error", ""); } catch (Exception ignored) {}
        return new ApiException(code, error.isEmpty() ? "رفض الخادم الطلب (HTTP " + code + ")." : error);
    }

    /**
     * Carries the HTTP status next to the server's message so that callers can tell failures apart
     * by code.
     */
    static final class ApiException extends Exception {
        final int code;
        ApiException(int code, String message) { super(message); this.code = code; }
    }

    static final class WhepException extends Exception {
        final int code;
        WhepException(int code) { super("WHEP HTTP " + code); this.code = code; }
    }

    static final class WhepResponse {
        final int code;
        final String sessionUrl;
        final String contentType;
        final String body;
        WhepResponse(int code, String sessionUrl, String contentType, String body) {
            this.code = code; this.sessionUrl = sessionUrl; this.contentType = contentType; this.body = body;
        }
    }
}
