/*
 * Stand-in for the account service and its website's device-approval step, for runs and tests on
 * this machine (the real service is not available here). JDK only:
 *   java stubs/account/AccountService.java [port] [routes.json] [apk version]
 * It listens on 127.0.0.1 and prints its address. Device sign-in issues codes that stay pending
 * until the website's approval call (POST /api/auth/device/approve {"userCode", "phone", "plan"})
 * approves them; tokens then open the account, the routes of the data file and the heartbeat, until
 * sign-out ends them. The version call answers with the APK it is given, if any.
 */
package account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps all sign-in state in memory in two concurrent maps keyed by random hex tokens: pending
 * device codes (16 bytes; the user sees two 4-hex-digit halves such as 1F0A-9C3B) and sessions (32
 * bytes, used as a Bearer token). handle dispatches on method plus path; a missing JSON field
 * throws IllegalArgumentException and gets a 400, an I/O failure a 500. Order matters: start
 * issues a code, approve sets phone and plan on the unexpired code whose user code matches
 * ignoring case, the next poll removes it and opens a session, and logout removes that. Expired
 * codes leave the map only when polled.
 */
public final class AccountService {
    private static final int CODE_LIFETIME_SECONDS = 600;
    private static final int POLL_INTERVAL_SECONDS = 2;

    /** A device code waiting for its user code to be approved on the website. */
    private static final class DeviceCode {
        final String userCode;
        final long expiresAt;
        volatile String phone;
        volatile String plan;

        DeviceCode(String userCode, long expiresAt) {
            this.userCode = userCode;
            this.expiresAt = expiresAt;
        }
    }

    /** A signed-in device: the account it belongs to and its last heartbeat. */
    private static final class Session {
        final String phone;
        final String plan;
        volatile String heartbeat = "";

        Session(String phone, String plan) {
            this.phone = phone;
            this.plan = plan;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, DeviceCode> deviceCodes = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final Path routes;
    private volatile String releaseVersion = "";
    private volatile Path releaseApk;

    private AccountService(int port, Path routes) throws IOException {
        this.routes = routes;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static AccountService start(int port, Path routes) throws IOException {
        return new AccountService(port, routes);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Publishes a release: the version call offers it and the download serves its file. */
    public void release(String version, Path apk) {
        releaseVersion = version;
        releaseApk = apk;
    }

    public static void main(String[] args) throws IOException {
        AccountService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Path.of(args.length > 1 ? args[1] : "stubs/account/routes.json"));
        if (args.length > 3) service.release(args[3], Path.of(args[2]));
        System.out.println("Account service stand-in on http://127.0.0.1:" + service.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            switch (route) {
                case "POST /api/auth/device/start" -> startDevice(exchange);
                case "POST /api/auth/device/poll" -> poll(exchange, body);
                case "POST /api/auth/device/approve" -> approve(exchange, body);
                case "GET /api/app/version" -> version(exchange);
                case "GET /api/app/download" -> download(exchange);
                case "GET /api/auth/app/account", "GET /api/auth/app/routes",
                        "POST /api/auth/app/heartbeat", "POST /api/auth/app/logout" -> signedIn(exchange, route, body);
                default -> send(exchange, 404, "{\"error\":\"Not found\"}");
            }
        } catch (RuntimeException malformed) {
            send(exchange, 400, "{\"error\":" + quote(String.valueOf(malformed.getMessage())) + "}");
        } catch (IOException failure) {
            send(exchange, 500, "{\"error\":" + quote("Server error: " + failure.getClass().getSimpleName()) + "}");
        }
    }

    private void startDevice(HttpExchange exchange) throws IOException {
        String deviceCode = token(16);
        String userCode = (token(2) + "-" + token(2)).toUpperCase();
        deviceCodes.put(deviceCode, new DeviceCode(userCode, System.currentTimeMillis() + CODE_LIFETIME_SECONDS * 1000L));
        send(exchange, 200, "{\"deviceCode\":" + quote(deviceCode) + ",\"userCode\":" + quote(userCode)
                + ",\"interval\":" + POLL_INTERVAL_SECONDS + ",\"expiresIn\":" + CODE_LIFETIME_SECONDS + "}");
    }

    private void poll(HttpExchange exchange, String body) throws IOException {
        String deviceCode = field(body, "deviceCode");
        DeviceCode code = deviceCodes.get(deviceCode);
        if (code == null) {
            send(exchange, 400, "{\"error\":\"Unknown device code\"}");
        } else if (System.currentTimeMillis() > code.expiresAt) {
            deviceCodes.remove(deviceCode);
            send(exchange, 200, "{\"status\":\"expired\"}");
        } else if (code.phone == null) {
            send(exchange, 200, "{\"status\":\"pending\"}");
        } else {
            deviceCodes.remove(deviceCode);
            String accessToken = token(32);
            sessions.put(accessToken, new Session(code.phone, code.plan));
            send(exchange, 200, "{\"status\":\"approved\",\"accessToken\":" + quote(accessToken) + "}");
        }
    }

    /** The website's part: a signed-in user approves the code shown on the phone. */
    private void approve(HttpExchange exchange, String body) throws IOException {
        String userCode = field(body, "userCode");
        for (DeviceCode code : deviceCodes.values()) {
            if (code.userCode.equalsIgnoreCase(userCode) && System.currentTimeMillis() <= code.expiresAt) {
                code.plan = field(body, "plan");
                code.phone = field(body, "phone");
                send(exchange, 200, "{\"approved\":true}");
                return;
            }
        }
        send(exchange, 404, "{\"error\":\"Unknown or expired code\"}");
    }

    private void signedIn(HttpExchange exchange, String route, String body) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Session session = authorization.startsWith("Bearer ") ? sessions.get(authorization.substring(7)) : null;
        if (session == null) {
            send(exchange, 401, "{\"error\":\"Session expired\"}");
            return;
        }
        switch (route) {
            case "GET /api/auth/app/account" -> send(exchange, 200, "{\"phone\":" + quote(session.phone)
                    + ",\"plan\":" + quote(session.plan) + "}");
            case "GET /api/auth/app/routes" -> send(exchange, 200, Files.readString(routes));
            case "POST /api/auth/app/heartbeat" -> {
                session.heartbeat = body;
                send(exchange, 200, "{\"ok\":true}");
            }
            default -> {
                sessions.remove(authorization.substring(7));
                send(exchange, 200, "{\"ok\":true}");
            }
        }
    }

    private void version(HttpExchange exchange) throws IOException {
        if (releaseVersion.isEmpty()) send(exchange, 404, "{\"error\":\"No release\"}");
        else send(exchange, 200, "{\"version\":" + quote(releaseVersion) + ",\"url\":\"/api/app/download\"}");
    }

    private void download(HttpExchange exchange) throws IOException {
        Path apk = releaseApk;
        if (apk == null || !Files.isRegularFile(apk)) {
            send(exchange, 404, "{\"error\":\"No release file\"}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, Files.size(apk));
        try (OutputStream output = exchange.getResponseBody()) {
            Files.copy(apk, output);
        }
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /** Reads one string field of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!match.find()) throw new IllegalArgumentException("Missing " + name);
        return match.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
