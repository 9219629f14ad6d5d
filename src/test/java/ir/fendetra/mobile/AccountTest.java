package ir.fendetra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import account.AccountService;

import android.content.Context;
import android.content.SharedPreferences;

import app.dashboard.ApiException;
import app.dashboard.NexusApi;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Host;

/** Device sign-in, account and route sync, and sign-out against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private SharedPreferences prefs;

    @Before
    public void boot() throws Exception {
        Host.boot();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("nexus_state", Context.MODE_PRIVATE);
    }

    /** The website's part: the account holder approves the code the phone shows. */
    static void approve(String userCode) throws Exception {
        NexusApi.sendRequest("POST", "/api/auth/device/approve", new JSONObject().put("userCode", userCode)
                .put("phone", "+989121234567").put("plan", "Pro"), null);
    }

    /** A session issued by the service through the device flow. */
    static String signIn() throws Exception {
        JSONObject start = NexusApi.startDeviceAuth("another-device");
        approve(start.getString("userCode"));
        JSONObject poll = new JSONObject().put("deviceCode", start.getString("deviceCode"));
        return NexusApi.sendRequest("POST", "/api/auth/device/poll", poll, null).getString("accessToken");
    }

    static boolean sessionEnded(String token) {
        try {
            NexusApi.sendRequest("GET", "/api/auth/app/account", null, token);
            return false;
        } catch (ApiException refused) {
            return refused.statusCode == 401;
        } catch (Exception unreachable) {
            return false;
        }
    }

    @Test
    public void continueOnWebsiteShowsTheCodeAndKeepsTheApprovedToken() throws Exception {
        Screen screen = new Screen();
        screen.page(4);
        screen.tap(6, "0");
        screen.until("a user code", () -> !screen.view.signInCode.isEmpty(), 10_000);
        assertTrue(screen.shows(screen.view.signInCode));
        approve(screen.view.signInCode);
        screen.until("the account", () -> !screen.state.phone.isEmpty(), 15_000);
        assertEquals(screen.state.token, prefs.getString("token", ""));
        assertFalse(sessionEnded(screen.state.token));
        assertTrue(screen.shows("+989121234567"));
        assertTrue(screen.shows("Pro"));
    }

    @Test
    public void unreachableServiceEndsSignInWithItsMessage() throws Exception {
        System.setProperty("nexus.api", "http://127.0.0.1:9");
        Screen screen = new Screen();
        screen.page(4);
        screen.tap(6, "0");
        screen.until("the failure", () -> !screen.activity.signingIn, 10_000);
        Host.run(screen.activity, 100);
        assertTrue(screen.shows("Could not start sign-in. Check your connection."));
    }

    @Test
    public void syncShowsTheRouteCatalogAndItsRevision() throws Exception {
        prefs.edit().putString("token", signIn()).putBoolean("persian", false).commit();
        Screen screen = new Screen();
        screen.until("routes", () -> !screen.state.servers.isEmpty(), 10_000);
        screen.page(2);
        assertTrue(screen.shows("Revision 4"));
        assertTrue(screen.shows("Local Fast"));
        assertTrue(screen.shows("Local Backup"));
        assertFalse(screen.shows("Local Maintenance")); // marked offline
        assertEquals(4, prefs.getInt("server_revision", 0));
    }

    @Test
    public void expiredSessionReturnsToSignIn() throws Exception {
        String token = signIn();
        NexusApi.sendRequest("POST", "/api/auth/app/logout", new JSONObject(), token);
        prefs.edit().putString("token", token).putString("phone", "+989120000000").commit();
        Screen screen = new Screen();
        screen.until("sign-out", () -> !screen.state.isLoggedIn(), 10_000);
        assertEquals(4, screen.view.page);
        assertTrue(screen.shows("Your session expired. Sign in again."));
        assertEquals("", prefs.getString("phone", ""));
    }

    @Test
    public void failedRouteSyncKeepsTheCachedRoutes() throws Exception {
        AccountService broken = AccountService.start(0, Path.of("target/no-routes.json"));
        System.setProperty("nexus.api", "http://127.0.0.1:" + broken.port());
        prefs.edit().putString("token", signIn()).putString("servers_json", DashboardTest.ROUTES).commit();
        Screen screen = new Screen();
        screen.until("the failure", () -> screen.shows("Route sync failed. Cached routes are still available."), 10_000);
        assertEquals(2, screen.state.servers.size());
        assertEquals("+989121234567", screen.state.phone);
    }

    @Test
    public void signOutEndsTheSessionHereAndOnTheService() throws Exception {
        String token = signIn();
        prefs.edit().putString("token", token).commit();
        Screen screen = new Screen();
        screen.page(4);
        screen.tap(7, "0");
        assertFalse(prefs.contains("token"));
        screen.until("the service to end the session", () -> sessionEnded(token), 10_000);
        Host.draw(screen.view);
        assertTrue(screen.view.hitTargets.stream().anyMatch(area -> area.kind == 6));
    }
}
