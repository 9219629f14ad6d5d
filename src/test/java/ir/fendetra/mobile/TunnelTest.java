/*
 * Drives the app under Robolectric through Host and a Screen, checking Boost, per-app VPN routing,
 * live traffic counters, disconnects and error messages. Each test reboots Host, reads the app's
 * "nexus_state" preferences and polls Screen state with until() deadlines. The helpers build on
 * each other: ready() commits a token and a selection, then builds a Screen and waits for routes;
 * boosted() also installs the game, taps Boost and waits for a latency. Tests then inspect the VPN
 * builder that was established, the engine process of the running service, the preferences and the
 * texts on screen.
 */
package ir.fendetra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import account.AccountService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;

import app.dashboard.AppState;

import hev.sockstun.TProxyService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import phone.Host;
import phone.ShadowVpnServiceBuilder;

/** Boost, the per-app VPN, live statistics and disconnects, with the engine and tunnel stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    /**
     * The package that most tests install with Host.install and store as the "game" preference; it
     * is the only package expected in the VPN's allowed applications.
     */
    private static final String GAME = "com.tencent.ig";
    /**
     * The app's own store: tests write the token, selection and vpn_requested here before a Screen
     * starts, and read vpn_requested back afterwards.
     */
    private SharedPreferences prefs;

    @Before
    public void boot() throws Exception {
        // Host.boot destroys services left from the previous test, points nexus.api at the shared
        // account service, resets nativeLibraryDir and clears AppState.instance, which undoes the
        // engine folder that some tests replace.
        Host.boot();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("nexus_state", Context.MODE_PRIVATE);
    }

    /** Signed in, PUBG picked and Discord added (Discord is not installed), routes synced. */
    private Screen ready() throws Exception {
        // The second app is never installed, so any connection rests on the game alone, and
        // noSelectedAppInstalledEndsWithItsMessage relies on it being absent; commit() writes
        // synchronously, before the Screen reads the values.
        prefs.edit().putString("token", AccountTest.signIn()).putString("game", GAME)
                .putStringSet("apps", Set.of("com.discord")).commit();
        Screen screen = new Screen();
        screen.until("routes", () -> !screen.state.servers.isEmpty(), 10_000);
        return screen;
    }

    private static TProxyService tunnel() {
        // Takes the first controller in Host.services, a HashMap, so it assumes exactly one
        // service has been started; with none, iterator().next() throws NoSuchElementException.
        return (TProxyService) Host.services.values().iterator().next().get();
    }

    private static void connected(Screen screen) throws Exception {
        // A negative latency means nothing has been measured yet; after a disconnect the state
        // goes back to -1.
        screen.until("a measured latency", () -> screen.state.latency >= 0, 20_000);
    }

    /** The game installed and ready, Boost tapped and the route measured. */
    private Screen boosted() throws Exception {
        Host.install(GAME);
        Screen screen = ready();
        // The Boost tap; the disconnect tests send the same tap a second time to stop the tunnel.
        screen.tap(1, "0");
        connected(screen);
        return screen;
    }

    @Test
    public void boostConnectsOnlyTheSelectedInstalledAppsAndMeasuresTheRoute() throws Exception {
        Screen screen = boosted();
        List<String> home = screen.texts();
        assertTrue(home.contains("PROTECTED ROUTE"));
        assertTrue(home.contains(screen.state.latency + " ms"));
        assertTrue(screen.state.packetLoss >= 0);
        // The builder records which apps were allowed: only the installed game, not the
        // uninstalled second app.
        assertEquals(List.of(GAME), ShadowVpnServiceBuilder.established.allowedApplications);
        assertEquals(List.of("198.18.0.1/32"), ShadowVpnServiceBuilder.established.addresses);
        File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "engine/hysteria.yaml");
        assertFalse(Files.readString(config.toPath()).contains("insecure: true")); // no pinned certificate
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
        // Opened in append mode, so bytes already in the file stay, and exactly 1200 bytes are
        // added for the counter to reach.
        try (FileOutputStream app = new FileOutputStream(tun, true)) {
            app.write(new byte[1200]); // a packet a selected app sends into the VPN
        }
        screen.until("the traffic", () -> screen.state.txTotal == 1200, 5_000);
        screen.page(3);
        assertTrue(screen.shows("Live session"));
        // 1200 bytes shown with one decimal give "1.2 KB".
        assertTrue(screen.shows("1.2 KB"));
    }

    @Test
    public void disconnectStopsTheEngineAndClearsTheSession() throws Exception {
        Screen screen = boosted();
        // The process is captured before the disconnect tap so that the wait follows this exact
        // engine.
        Process engine = tunnel().hysteria.process;
        screen.tap(1, "0");
        screen.until("the engine to stop", () -> !engine.isAlive(), 5_000);
        assertFalse(screen.state.connected);
        assertEquals(-1L, screen.state.latency);
        // Disconnecting also drops the collected samples, so the live session starts empty next
        // time.
        assertEquals(0, screen.state.getSamples(0).length);
        // The default of true means the assertion passes only if the app actually wrote false.
        assertFalse(prefs.getBoolean("vpn_requested", true));
        assertTrue(screen.shows("READY TO BOOST"));
    }

    @Test
    public void disconnectWhileTheEngineStartsTakesEffectAtOnce() throws Exception {
        Host.install(GAME);
        Path slow = Files.createTempDirectory("slow-engine");
        Path engine = slow.resolve("libhysteria.so");
        // A shell script that sleeps 6 s before exec-ing the real engine; it is placed as the
        // native library folder, so the engine start is still pending when the second tap arrives.
        Files.writeString(engine, "#!/bin/sh\nsleep 6\nexec "
                + new File("stubs/hysteria/libhysteria.so").getAbsolutePath() + " \"$@\"\n");
        assertTrue(engine.toFile().setExecutable(true));
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = slow.toString();
        Screen screen = ready();
        screen.tap(1, "0");
        // One second lets the VPN consent be answered and the service start while the engine is
        // still asleep.
        Host.run(screen.activity, 1000);
        screen.tap(1, "0");
        long tapped = System.currentTimeMillis();
        // With 0 millis Host.run loops once (waited 0 <= 0), which is one 50 ms step, well inside
        // the 2 s limit below.
        Host.run(screen.activity, 0); // the service takes the DISCONNECT on the main thread
        assertTrue(System.currentTimeMillis() - tapped < 2_000);
        assertTrue(screen.shows("READY TO BOOST"));
        Host.run(screen.activity, 1000);
        // A further second confirms that the cancelled start reports no late timeout.
        assertFalse(screen.shows("The selected route did not respond."));
    }

    @Test
    public void engineThatDiesEndsTheSession() throws Exception {
        Screen screen = boosted();
        tunnel().hysteria.process.destroy();
        screen.until("the message", () -> screen.shows("Route stopped unexpectedly. Tap Boost to reconnect."), 5_000);
        assertFalse(screen.state.connected);
    }

    @Test
    public void routeThatDoesNotAnswerEndsWithItsMessage() throws Exception {
        Host.install(GAME);
        // An empty folder holds no engine binary, so the route is never reached and the app must
        // give up within 15 s.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                Files.createTempDirectory("no-engine").toString();
        Screen screen = ready();
        screen.tap(1, "0");
        screen.until("the message", () -> screen.shows("The selected route did not respond."), 15_000);
        assertFalse(screen.state.connecting);
    }

    @Test
    public void noSelectedAppInstalledEndsWithItsMessage() throws Exception {
        // Nothing is installed here, so neither selected package can be routed.
        Screen screen = ready();
        screen.tap(1, "0");
        screen.until("the message",
                () -> screen.shows("None of the selected games or apps is installed on this phone."), 15_000);
        assertFalse(screen.state.connecting);
    }

    @Test
    public void refusedVpnConsentIsShown() throws Exception {
        Host.install(GAME);
        Screen screen = ready();
        screen.tap(1, "0");
        ShadowActivity activity = shadowOf(screen.activity);
        // Host.run is not called, so Host does not approve the consent; the request stays queued
        // for the test to answer as cancelled.
        ShadowActivity.IntentForResult consent = activity.getNextStartedActivityForResult();
        assertEquals(40, consent.requestCode);
        activity.receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.shows("VPN permission is required for per-app routing."));
        assertFalse(prefs.getBoolean("vpn_requested", false));
    }

    @Test
    public void boostIsRefusedWithoutSignInSelectionOrRoute() throws Exception {
        // No token is written before this Screen, so Boost leads to page 4 with the sign-in
        // message.
        Screen signedOut = new Screen();
        signedOut.tap(1, "0");
        assertEquals(4, signedOut.view.page);
        assertTrue(signedOut.shows("Sign in before using Boost."));

        AppState.instance = null; // the app starts again, signed in on a service without routes
        // Port 0 takes any free port; the routes file under target is the one this service reads
        // for its routes call, and the app is pointed at it through nexus.api.
        AccountService noRoutes = AccountService.start(0, Path.of("target/no-routes.json"));
        System.setProperty("nexus.api", "http://127.0.0.1:" + noRoutes.port());
        prefs.edit().putString("token", AccountTest.signIn()).commit();
        Screen screen = new Screen();
        screen.tap(1, "0");
        // With a token but no selection, Boost switches to page 1 instead of connecting.
        assertEquals(1, screen.view.page);
        assertTrue(screen.shows("Select at least one game or companion app."));
        screen.tap(2, GAME);
        screen.page(0);
        screen.tap(1, "0");
        // Now a game is selected, but the service has given no servers, so Boost stops at the
        // syncing message.
        assertTrue(screen.shows("No ready server. Syncing routes\u2026"));
        assertFalse(prefs.getBoolean("vpn_requested", false));
    }

    @Test
    public void systemStartReconnectsWhenTheTunnelWasRequested() throws Exception {
        Host.install(GAME);
        // No Screen interaction sets these values: the requested flag, a game and saved routes are
        // what a restart finds in storage.
        prefs.edit().putBoolean("vpn_requested", true).putString("game", GAME)
                .putString("servers_json", DashboardTest.ROUTES).commit();
        Screen screen = new Screen();
        // An explicit intent with the VpnService.SERVICE_INTERFACE action, sent to the service
        // directly as the system does when it starts a VPN service itself.
        Intent always = new Intent(VpnService.SERVICE_INTERFACE).setClass(screen.activity, TProxyService.class);
        TProxyService service = (TProxyService) Host.deliver(always);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        connected(screen);
        assertTrue(screen.state.connected);
    }
}
