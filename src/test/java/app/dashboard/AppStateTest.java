package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that loading, selection and route choice rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("nexus_state", Context.MODE_PRIVATE);
    }

    private static String route(String id, String host, int port, int priority, String status) {
        return "{\"id\":\"" + id + "\",\"host\":\"" + host + "\",\"port\":" + port + ",\"priority\":" + priority
                + ",\"status\":\"" + status + "\"}";
    }

    @Test
    public void loadingDropsWhatTheCatalogDoesNotKnowAndFallsBackToGameMode() {
        prefs.edit().putString("game", "com.unknown.game").putStringSet("apps", Set.of("com.unknown.app"))
                .putString("target_mode", "apps").putInt("persian", 1).putString("server_revision", "x").commit();
        AppState state = new AppState(context);
        assertEquals("", state.game);
        assertTrue(state.apps.isEmpty());
        assertEquals("game", state.targetMode);
        assertTrue(state.persianUi);
        assertEquals(0, state.serverRevision);
        assertFalse(prefs.contains("persian"));
    }

    @Test
    public void loadingRefocusesOnASelectedAppAndDropsAMalformedRouteCache() {
        prefs.edit().putStringSet("apps", Set.of("com.spotify.music")).putString("focused_app", "com.discord")
                .putString("target_mode", "apps").putString("servers_json", "{not a list").commit();
        AppState state = new AppState(context);
        assertEquals("com.spotify.music", state.focusedApp);
        assertEquals("apps", state.targetMode);
        assertTrue(state.servers.isEmpty());
        assertFalse(prefs.contains("servers_json"));
    }

    @Test
    public void selectionPutsTheGameFirstAndKeepsOnlyCatalogApps() {
        AppState state = new AppState(context);
        state.game = "com.roblox.client";
        state.apps.add("com.discord");
        state.apps.add("com.unknown.app");
        assertEquals(List.of("com.roblox.client", "com.discord"), state.getSelectedApps());
    }

    @Test
    public void routeChoiceTakesTheChosenUsableRouteElseTheBestRanked() throws Exception {
        AppState state = new AppState(context);
        state.saveServers(new JSONArray("[" + route("b", "127.0.0.1", 9002, 2, "") + ","
                + route("a", "127.0.0.1", 9001, 1, "") + "," + route("off", "127.0.0.1", 9003, 0, "offline") + ","
                + route("noport", "127.0.0.1", 70000, 0, "") + "," + route("nohost", "", 9004, 0, "") + "]"), 9);
        assertEquals(2, state.servers.size());
        assertEquals("a", state.selectServer().id);
        state.serverChoice = "b";
        assertEquals("b", state.selectServer().id);
        state.serverChoice = "off";
        assertEquals("a", state.selectServer().id);
        assertEquals(2, new AppState(context).servers.size()); // cached with its revision
        assertEquals(9, prefs.getInt("server_revision", 0));
        state.servers.clear();
        assertNull(state.selectServer());
    }
}
