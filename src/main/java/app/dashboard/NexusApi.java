/*
 * Talks to the account service over HTTP with JSON bodies. startDeviceAuth and sendHeartbeat build
 * a payload and pass it to sendRequest. sendRequest resolves the address from baseUrl, adds a
 * bearer token when one is given, reads the whole body, and either returns it parsed or throws
 * ApiException with the server's message and status. Every call blocks on network I/O, so callers
 * need a worker thread.
 */
package app.dashboard;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class NexusApi {
    /** The account service's base address: the nexus.api system property, else the public service. */
    public static String baseUrl() {
        return System.getProperty("nexus.api", "https://service.example");
    }

    /**
     * Starts device sign-in with the installation id and a manufacturer-plus-model display name;
     * SignInTask reads deviceCode, userCode, interval and expiresIn from the reply.
     */
    public static JSONObject startDeviceAuth(String installationId) throws ApiException,
            IOException, JSONException {
        JSONObject request = new JSONObject();
        request.put("deviceId", installationId);
        request.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
        request.put("platform", "android");
        request.put("appVersion", "1.3.13");
        return sendRequest("POST", "/api/auth/device/start", request, null);
    }

    /**
     * Reports tunnel state and byte counters under the session token; the reply is parsed but
     * dropped, so only failures reach the caller.
     */
    public static void sendHeartbeat(String token, String deviceId, boolean vpnRunning, String routeId,
            long downloadBytes, long uploadBytes) throws ApiException, IOException, JSONException {
        JSONObject request = new JSONObject()
                .put("deviceId", deviceId)
                .put("platform", "android")
                .put("connected", vpnRunning)
                .put("serverId", routeId == null ? "" : routeId);
        // Negative counters are clamped before sending, e.g. -5 is sent as 0.
        request.put("rxBytes", Math.max(0L, downloadBytes));
        request.put("txBytes", Math.max(0L, uploadBytes));
        sendRequest("POST", "/api/auth/app/heartbeat", request, token);
    }

    public static JSONObject sendRequest(String method, String path, JSONObject payload, String token)
            throws ApiException, IOException, JSONException {
        // A dead server fails after at most 10 s to connect or 15 s per read.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "FendeTra-Android/1.3.13");
        // A null or empty token sends no Authorization header, which is how the sign-in calls pass
        // null.
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        int statusCode;
        StringBuilder body = new StringBuilder();
        try {
            if (payload != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            statusCode = connection.getResponseCode();
            // Non-2xx replies are read from the error stream, which can be null; the body then
            // stays empty.
            InputStream stream = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    // readLine drops line breaks, so a multi-line JSON body is joined into one
                    // string, which still parses.
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                }
            }
        } finally {
            // Runs in finally so the connection is released even when the write or read throws.
            connection.disconnect();
        }
        // An empty body becomes {}, so a 204 returns an empty object; a body that is not JSON
        // throws JSONException here instead of ApiException.
        JSONObject response = body.length() == 0 ? new JSONObject() : new JSONObject(body.toString());
        if (statusCode < 200 || statusCode >= 300) {
            // The message prefers error, then message, then a fixed fallback; e.g.
            // {"message":"bad"} with status 401 gives ApiException("bad", 401).
            throw new ApiException(response.optString("error", response.optString("message", "Server error")), statusCode);
        }
        return response;
    }
}
