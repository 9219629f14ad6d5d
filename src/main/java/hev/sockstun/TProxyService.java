/*
 * Runs an Android VPN service that brings up a local proxy engine process, routes only the user's
 * selected apps through a TUN interface, and hands that interface to a native SOCKS5 tunnel
 * library. onStartCommand decides whether to start, keeps the service in the foreground, and
 * spawns a worker that calls launchTunnel, which runs startTunnel step by step. Each step checks
 * the volatile stopping flag and AppState's request flag, so a disconnect on another thread aborts
 * the setup. stopTunnelInternal is the single teardown path and holds the same monitor as the
 * final connect step. Results reach the UI only as ACTION_STATUS broadcasts.
 */
package hev.sockstun;

import app.dashboard.AppState;
import app.dashboard.NexusApi;
import app.dashboard.Route;
import app.tunnel.BackgroundTask;
import app.tunnel.HysteriaRunner;
import app.tunnel.NotificationHelper;
import app.tunnel.RouteWatchdog;
import app.tunnel.ServiceForegroundHelper;
import app.tunnel.VpnServiceHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import ir.fendetra.mobile.MainActivity;
import ir.fendetra.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The native calls are static, so this is meant to run as one service instance; current points at
 * the live one.
 */
public final class TProxyService extends VpnService {
    public static final String ACTION_CONNECT = "ir.fendetra.mobile.CONNECT";
    public static final String ACTION_DISCONNECT = "ir.fendetra.mobile.DISCONNECT";
    public static final String ACTION_STATUS = "ir.fendetra.mobile.STATUS";

    private static final String TAG = "NexusVpn";

    /**
     * False when the native library could not be loaded, for example on an unsupported CPU ABI;
     * every native wrapper below then returns a default instead of calling into JNI.
     */
    private static final boolean NATIVE_READY;

    static {
        boolean loaded = false;
        try {
            // Catching Throwable covers UnsatisfiedLinkError, so a missing library leaves the
            // class usable and startup reports an unsupported phone.
            System.loadLibrary("hev-socks5-tunnel");
            loaded = true;
        } catch (Throwable ignored) {
        }
        NATIVE_READY = loaded;
    }

    /**
     * Set only by nativeStart and cleared by nativeStop; volatile because the worker thread starts
     * the engine while the main thread may stop it.
     */
    private static volatile boolean nativeStarted;

    private static native void TProxyStartService(String configPath, int fd);

    private static native void TProxyStopService();

    private static native long[] TProxyGetStats();

    private static final String CHANNEL = "nexus_connection";
    private static TProxyService current;

    /**
     * The monitor on this object serializes engine startup in startTunnel.
     */
    public final HysteriaRunner hysteria = new HysteriaRunner();
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set first by every teardown and read by the worker between steps; onStartCommand resets it
     * only before starting a fresh worker.
     */
    public volatile boolean stopping;
    private Thread worker;
    public ParcelFileDescriptor tun;

    /**
     * Ring of the last eight latency samples read by average and jitter; latencyCount stays at
     * most 8 and latencyPos selects the oldest slot once the ring is full.
     */
    public long[] latencyWindow = new long[8];
    public int latencyCount = 0;
    public int latencyPos = 0;
    public int failedProbes = 0;
    public int totalProbes = 0;
    /**
     * Native byte counters captured right after the tunnel starts, so traffic can be reported
     * relative to this session.
     */
    public long baselineTx = 0;
    public long baselineRx = 0;

    /**
     * Posted to the main handler after connecting; teardown removes it with every other pending
     * callback.
     */
    private final Runnable statsTick = new RouteWatchdog(this, 0);

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A disconnect request tears down and broadcasts "disconnected".
        if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            stopTunnel();
            return START_NOT_STICKY;
        }
        AppState state = AppState.getInstance(this);
        String action = intent == null ? "" : intent.getAction();
        // A null intent (service restarted by the system) or the VpnService interface action
        // (system-started, e.g. always-on VPN) counts as a start request.
        boolean systemBoot = intent == null || VpnService.SERVICE_INTERFACE.equals(action);
        boolean startRequested = ACTION_CONNECT.equals(action) || systemBoot;
        if (!startRequested) {
            // Any other action stops quietly without a status broadcast.
            stopTunnelInternal(false);
            return START_NOT_STICKY;
        }
        try {
            // The foreground notification is posted before any other work, since Android requires
            // a started foreground service to call startForeground promptly.
            startForegroundNow(state.isVpnRequested() ? "Preparing strict app-only route..." : "Strict app-only mode ready");
        } catch (Throwable failure) {
            status("error", "Android blocked the VPN foreground service.", -1, -1, -1, 0, 0);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!state.isVpnRequested()) {
            // With no VPN requested the service stays in the foreground without a tunnel.
            return START_STICKY;
        }
        if (!NATIVE_READY) {
            fail("This phone CPU is not supported by this APK. Install the latest universal build.");
            return START_NOT_STICKY;
        }
        // Only one start worker runs at a time; a repeated connect while it is alive is ignored.
        if (worker == null || !worker.isAlive()) {
            stopping = false;
            worker = new Thread(new BackgroundTask(this, 1), "nexus-vpn-start");
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private void startForegroundNow(String message) {
        Notification notification = notification(message);
        // On API 34 and later a helper starts the foreground; older versions use id 41, the same
        // id updateNotification later replaces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            VpnServiceHelper.startServiceForeground(this, notification);
        } else {
            startForeground(41, notification);
        }
    }

    // Entry point used by the background start worker.
    public static void launchTunnel(TProxyService service) {
        service.startTunnel();
    }

    private void startTunnel() {
        // Probe counters restart for each attempt, so stats from a previous session do not mix in.
        totalProbes = 0;
        failedProbes = 0;
        latencyCount = 0;
        latencyPos = 0;
        AppState state = AppState.getInstance(this);
        if (stopping || !state.isVpnRequested()) return;
        Route route = state.selectServer();
        if (route == null || !route.isUsable()) {
            fail("No active server. Refresh routes and try again.");
            return;
        }
        ArrayList<String> apps = state.getSelectedApps();
        if (apps.isEmpty()) {
            fail("Select at least one game or companion app before Boost.");
            return;
        }
        status("connecting", "Connecting to " + route.name, -1, -1, -1, 0, 0);
        boolean engineReady = false;
        synchronized (hysteria) {
            hysteria.stop();
            // Leaving this block early reports the route as unresponsive without logging, unless a disconnect came.
            engineStart:
            try {
                File dir = new File(getFilesDir(), "engine");
                // Every early break leaves engineReady false.
                if (!dir.exists() && !dir.mkdirs()) break engineStart;
                File ca = new File(dir, "ca.pem");
                // The CA file is only written when the route carries a certificate.
                if (!route.certificatePem.isEmpty()) HysteriaRunner.writeConfigFile(ca, route.certificatePem);
                File config = new File(dir, "hysteria.yaml");
                HysteriaRunner.writeConfigFile(config, HysteriaRunner.buildConfig(route, ca));
                // The engine binary ships in the native library directory, one of the few app
                // locations Android allows executing from.
                File binary = new File(getApplicationInfo().nativeLibraryDir, "libhysteria.so");
                if (!binary.isFile() || !binary.canExecute()) break engineStart;
                ProcessBuilder builder = new ProcessBuilder(
                        binary.getAbsolutePath(), "client", "--config", config.getAbsolutePath(), "--log-level", "warn");
                builder.redirectErrorStream(true);
                builder.environment().put("HYSTERIA_DISABLE_UPDATE_CHECK", "1");
                hysteria.process = builder.start();
                hysteria.thread = new Thread(new BackgroundTask(hysteria, 0), "nexus-hy-log");
                hysteria.thread.start();
                // The engine gets ten seconds to accept connections on port 10808; each round
                // first checks whether the process already exited, then tries a 250 ms connect,
                // then sleeps 120 ms.
                long deadline = System.currentTimeMillis() + 10000;
                while (!stopping && System.currentTimeMillis() < deadline) {
                    try {
                        // exitValue throws IllegalThreadStateException while the process is still
                        // running; a returned value means it died, so waiting stops.
                        hysteria.process.exitValue();
                        break engineStart;
                    } catch (IllegalThreadStateException stillRunning) { /* expected */ }
                    try (Socket probe = new Socket()) {
                        probe.connect(new InetSocketAddress("", 10808), 250);
                        engineReady = true;
                        break;
                    } catch (Exception notReady) { /* retry until deadline */ }
                    Thread.sleep(120);
                }
                // A timed-out or cancelled start kills the engine so no stray process stays
                // behind.
                if (!engineReady) hysteria.stop();
            } catch (Exception e) {
                Log.w("NexusHysteria", "Engine startup failed: " + e.getClass().getSimpleName());
                hysteria.stop();
            }
        }
        if (!engineReady && !stopping) {
            fail("The selected route did not respond.");
            return;
        }
        // A disconnect during startup ends here without an error broadcast.
        if (stopping || !state.isVpnRequested()) {
            hysteria.stop();
            return;
        }
        try {
            VpnService.Builder builder = new VpnService.Builder()
                    .setSession("Nexus Ping • " + route.code)
                    .setMtu(1400)
                    .addAddress("198.18.0.1", 32)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("8.8.8.8");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) VpnServiceHelper.disableMetered(builder);
            PackageManager pm = getPackageManager();
            int allowed = 0;
            for (String packageName : apps) {
                try {
                    // addAllowedApplication throws for packages that are not installed, so each is
                    // checked first and missing ones are skipped.
                    pm.getPackageInfo(packageName, 0);
                    builder.addAllowedApplication(packageName);
                    allowed++;
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
            // Zero allowed apps must stop here, because a VPN with no allowed list would capture
            // every app.
            if (allowed == 0) {
                fail("None of the selected games or apps is installed on this phone.");
                return;
            }
            if (stopping || !state.isVpnRequested()) {
                hysteria.stop();
                return;
            }
            // establish returns null when the app is not prepared for VPN or permission was
            // revoked.
            tun = builder.establish();
            if (tun == null) {
                fail("Android did not grant VPN access.");
                return;
            }
            File cfg = new File(getCacheDir(), "tproxy.yml");
            try (FileOutputStream out = new FileOutputStream(cfg, false)) {
                out.write((
                        "misc:\n  task-stack-size: 20480\n"
                                + "tunnel:\n  mtu: 1400\n  multi-queue: false\n  ipv4: 198.18.0.1\n  icmp: 'reply'\n"
                                + "socks5:\n  address: '127.0.0.1'\n  port: 10808\n  udp: 'udp'\n"
                                + "mapdns:\n  address: 198.18.0.2\n  port: 53\n"
                                + "  network: 198.18.0.0\n  netmask: 255.254.0.0\n  cache-size: 10000\n"
                ).getBytes(StandardCharsets.UTF_8));
            }
            if (!nativeStart(cfg.getAbsolutePath(), tun.getFd())) {
                fail("Tunnel engine could not start on this phone.");
                return;
            }
            long[] initial = nativeStats();
            // The tx counter is read from index 1 and rx from index 3, clamped at zero; a missing
            // library or failed call yields a zero array, so both baselines become 0.
            baselineTx = initial.length > 1 ? Math.max(0, initial[1]) : 0;
            baselineRx = initial.length > 3 ? Math.max(0, initial[3]) : 0;
            // Sharing the monitor with stopTunnelInternal means a concurrent stop either runs
            // first, seen here as stopping, or after the connected state is published.
            synchronized (this) {
                if (stopping || !state.isVpnRequested()) {
                    stopTunnelInternal(false);
                    return;
                }
                state.connected = true;
                state.connecting = false;
                updateNotification("Connected • " + route.name);
                status("connected", "Protected", -1, -1, -1, 0, 0);
                handler.post(statsTick);
            }
        } catch (Throwable failure) {
            Log.w(TAG, "Connection setup failed: " + failure.getClass().getSimpleName());
            fail("Connection setup failed safely. Update the APK and retry.");
        }
    }

    public void stopTunnel() {
        stopTunnelInternal(true);
    }

    private synchronized void stopTunnelInternal(boolean publish) {
        stopTunnelInternal(publish, true);
    }

    /**
     * onDestroy passes clearPolicy false, leaving the stored request as it is; every other path
     * clears it.
     */
    private synchronized void stopTunnelInternal(boolean publish, boolean clearPolicy) {
        stopping = true;
        if (clearPolicy) AppState.getInstance(this).setVpnRequested(false);
        handler.removeCallbacksAndMessages(null);
        try {
            // The native engine stops before the TUN descriptor it was given is closed.
            if (nativeRunning()) nativeStop();
        } catch (Throwable ignored) {
        }
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {
            }
            tun = null;
        }
        hysteria.stop();
        AppState state = AppState.getInstance(this);
        state.connected = false;
        state.connecting = false;
        if (publish) status("disconnected", "Ready", -1, -1, -1, 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ServiceForegroundHelper.stopServiceForeground(this);
        else stopForeground(true);
        stopSelf();
    }

    public final void fail(String message) {
        Log.w(TAG, message);
        // stopTunnelInternal is called with publish false so the error broadcast stays the last
        // status the UI sees.
        AppState.getInstance(this).setVpnRequested(false);
        status("error", message, -1, -1, -1, 0, 0);
        stopTunnelInternal(false);
    }

    public final void status(String state, String message, long latency, long jitter, long loss, long up, long down) {
        // setPackage limits the broadcast to this app's own receivers; callers here pass -1 for
        // latency, jitter and loss when none was measured.
        Intent intent = new Intent(ACTION_STATUS).setPackage(getPackageName());
        intent.putExtra("state", state)
                .putExtra("message", message)
                .putExtra("latency", latency)
                .putExtra("jitter", jitter)
                .putExtra("loss", loss)
                .putExtra("up", up)
                .putExtra("down", down);
        sendBroadcast(intent);
    }

    private void createChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationHelper.createConnectionChannel();
            NotificationHelper.setChannelDescription(channel);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification notification(String message) {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        PendingIntent content = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationHelper.createConnectionBuilder(this)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(R.drawable.nexus_monogram)
                .setContentTitle("Nexus Ping")
                .setContentText(message)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(content)
                .build();
    }

    private void updateNotification(String message) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Reusing id 41 replaces the foreground notification instead of adding a second one.
        manager.notify(41, notification(message));
    }

    /**
     * Measures a full SOCKS5 round trip through the engine on port 10808 and returns milliseconds,
     * or -1 on any failure.
     */
    public final long probe() {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("", 10808), 1500);
            socket.setSoTimeout(2500);
            // Greeting: version 5, one method, no authentication; the reply's first byte must be
            // 5.
            socket.getOutputStream().write(new byte[]{5, 1, 0});
            if (socket.getInputStream().read() != 5 || socket.getInputStream().read() < 0) return -1;
            socket.getOutputStream().write(connectRequest());
            byte[] reply = new byte[10];
            int read = 0;
            while (read < reply.length) {
                int n = socket.getInputStream().read(reply, read, reply.length - read);
                if (n <= 0) break;
                read += n;
            }
            // A CONNECT reply needs at least two bytes and status 0 (succeeded).
            if (read < 2 || reply[1] != 0) return -1;
            // Elapsed nanoseconds round to milliseconds with a floor of 1, so 42.6 ms gives 43 and
            // a sub-millisecond result gives 1, keeping -1 free for failure.
            return Math.max(1, Math.round((System.nanoTime() - start) / 1_000_000.0));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /** SOCKS5 CONNECT to the account service, so the probe measures the whole route. */
    private static byte[] connectRequest() throws IOException {
        URL api = new URL(NexusApi.baseUrl());
        byte[] host = api.getHost().getBytes(StandardCharsets.US_ASCII);
        // A URL without an explicit port uses the scheme default, e.g. 443 for https.
        int port = api.getPort() < 0 ? api.getDefaultPort() : api.getPort();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // Version 5, CONNECT, reserved 0, address type 3 (domain name), then one length byte;
        // SOCKS5 caps names at 255 bytes.
        request.write(new byte[]{5, 1, 0, 3, (byte) host.length});
        request.write(host);
        // The port goes big-endian: 443 becomes bytes 0x01, 0xBB.
        request.write(new byte[]{(byte) (port >> 8), (byte) port});
        return request.toByteArray();
    }

    public final long average() {
        // Returns -1 with no samples; otherwise the truncated mean, e.g. 10, 30, 20 gives 20.
        if (latencyCount == 0) return -1;
        long total = 0;
        for (int i = 0; i < latencyCount; i++) total += latencyWindow[i];
        return total / latencyCount;
    }

    public final long jitter() {
        if (latencyCount < 2) return 0;
        // Until the ring fills, samples run from index 0; once full, latencyPos modulo 8 is taken
        // as the oldest slot so differences follow arrival order.
        int oldest = latencyCount == latencyWindow.length ? latencyPos % latencyWindow.length : 0;
        long total = 0;
        long previous = latencyWindow[oldest];
        for (int i = 1; i < latencyCount; i++) {
            long current = latencyWindow[(oldest + i) % latencyWindow.length];
            total += Math.abs(current - previous);
            previous = current;
        }
        // Mean absolute change between consecutive samples: 10, 30, 20 gives (20 + 10) / 2 = 15;
        // fewer than two samples gives 0.
        return total / (latencyCount - 1);
    }

    @Override
    public void onRevoke() {
        // Android calls onRevoke when the user or another VPN app takes over; the teardown
        // broadcasts "disconnected".
        stopTunnel();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // Clears current only if it still points at this instance.
        if (current == this) current = null;
        stopTunnelInternal(false, false);
        super.onDestroy();
    }

    public static boolean nativeRunning() {
        return NATIVE_READY && nativeStarted;
    }

    private static boolean nativeStart(String configPath, int fd) {
        if (!NATIVE_READY) return false;
        try {
            TProxyStartService(configPath, fd);
            // The assignment both records the start and returns true.
            return nativeStarted = true;
        } catch (Throwable ignored) {
            nativeStarted = false;
            return false;
        }
    }

    private static boolean nativeStop() {
        if (!NATIVE_READY) return false;
        try {
            TProxyStopService();
            nativeStarted = false;
            return true;
        } catch (Throwable ignored) {
            // The flag is cleared even when stopping throws, so nativeRunning will not report a
            // dead engine.
            nativeStarted = false;
            return false;
        }
    }

    public static long[] nativeStats() {
        // A four-element zero array keeps callers' index checks valid when the library is missing.
        if (!NATIVE_READY) return new long[4];
        try {
            return TProxyGetStats();
        } catch (Throwable ignored) {
            return new long[4];
        }
    }

    /**
     * Public alias for nativeStats.
     */
    public static long[] stats() {
        return nativeStats();
    }
}
