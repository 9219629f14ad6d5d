/*
 * Builds a YAML client configuration from a Route, writes it to a file, and tears down the child
 * process and helper thread that run it. buildConfig uses quoteYaml for every route-supplied
 * value, and writeConfigFile truncates and rewrites the file in UTF-8. The process and thread
 * fields are assigned by callers, and stop only clears them. RouteWatchdog reads isAlive while
 * holding this object's lock.
 */
package app.tunnel;

import app.dashboard.Route;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class HysteriaRunner {
    public Process process;
    public Thread thread;

    public static void writeConfigFile(File configFile, String yaml) throws IOException {
        try (FileOutputStream output = new FileOutputStream(configFile, false)) {
            output.write(yaml.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String buildConfig(Route route, File certificateFile) {
        // A bare IPv6 literal must be bracketed before the port is appended; e.g. host ::1 with
        // port 443 gives [::1]:443, while an already bracketed host is left as is.
        boolean literalIpv6 = route.host.contains(":") && !route.host.startsWith("[");
        String server = literalIpv6 ? "[" + route.host + "]" : route.host;
        StringBuilder config = new StringBuilder();
        config.append("server: ").append(quoteYaml(server + ":" + route.port)).append("\n");
        config.append("auth: ").append(quoteYaml(route.password)).append("\n");
        // The obfs section is written only when the route has an obfs password.
        if (!route.obfsPassword.isEmpty()) {
            config.append("obfs:\n  type: salamander\n  salamander:\n    password: ")
                    .append(quoteYaml(route.obfsPassword)).append("\n");
        }
        // SNI falls back to the host when the route names no server.
        config.append("tls:\n  sni: ").append(quoteYaml(route.serverName.isEmpty() ? route.host : route.serverName))
                .append("\n");
        // Without a certificate PEM, verification stays on; otherwise ca points at
        // certificateFile, which the caller must write before the process reads this config.
        if (route.certificatePem.isEmpty()) {
            config.append("  insecure: false\n");
        } else {
            config.append("  ca: ").append(quoteYaml(certificateFile.getAbsolutePath())).append("\n");
        }
        // The SOCKS5 listener port set below is the one local clients of the proxy must use.
        config.append("quic:\n")
                .append("  initStreamReceiveWindow: 8388608\n")
                .append("  maxStreamReceiveWindow: 33554432\n")
                .append("  initConnReceiveWindow: 20971520\n")
                .append("  maxConnReceiveWindow: 67108864\n")
                .append("  maxIdleTimeout: 60s\n")
                .append("  keepAlivePeriod: 10s\n")
                .append("  disablePathMTUDiscovery: false\n")
                .append("congestion:\n")
                .append("  type: bbr\n")
                .append("  bbrProfile: standard\n")
                .append("fastOpen: true\n")
                .append("lazy: false\n")
                .append("socks5:\n")
                .append("  listen: 127.0.0.1:10808\n")
                .append("  disableUDP: false\n");
        return config.toString();
    }

    /**
     * Wraps the value in single quotes, doubling embedded quotes and dropping CR and LF, so each
     * value stays on one YAML line; e.g. it's becomes 'it''s'.
     */
    public static String quoteYaml(String value) {
        return "'" + value.replace("'", "''").replace("\r", "").replace("\n", "") + "'";
    }

    /** Returns true while the current process has not exited. */
    boolean isAlive() {
        try {
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException running) {
            return true;
        }
    }

    /**
     * Synchronized like RouteWatchdog's check, so process cannot become null between that null
     * test and isAlive.
     */
    public final synchronized void stop() {
        if (process != null) {
            process.destroy();
            // Gives the process up to 1.2 s to exit after destroy, checking every 40 ms, before
            // escalating.
            long deadline = System.currentTimeMillis() + 1_200L;
            while (isAlive() && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(40L);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag for the caller and skips the rest of the wait.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (isAlive()) {
                // destroyForcibly is available from API 26; older releases can only repeat
                // destroy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) process.destroyForcibly(); else process.destroy();
            }
            // Nulling the field makes a second stop skip the process teardown.
            process = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
