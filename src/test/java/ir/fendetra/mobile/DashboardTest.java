package ir.fendetra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.TextView;

import app.dashboard.AppCatalog;
import app.dashboard.CatalogEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Host;

/** Launch, pages, selection, route choice and language, through MainActivity and taps. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void launchShowsHomeAndKeepsOneInstallationId() throws Exception {
        Screen first = new Screen();
        assertTrue(first.shows("ORBIT RELAY"));
        assertTrue(first.shows("\u062e\u0627\u0646\u0647")); // Home, in the default Persian
        assertTrue(first.shows("Select a game or companion app to start"));
        List<CatalogEntry> catalog = new ArrayList<>(AppCatalog.games);
        catalog.addAll(AppCatalog.apps);
        for (CatalogEntry entry : catalog) {
            try (InputStream icon = first.activity.getAssets().open("catalog_icons/" + entry.iconFile)) {
                assertNotNull(entry.iconFile, BitmapFactory.decodeStream(icon));
            }
        }
        first.activity.getAssets().open("fonts/dana_regular.ttf").close();
        first.activity.getAssets().open("fonts/dana_bold.ttf").close();
        String id = prefs("nexus_device").getString("installation_id", "");
        assertEquals(36, id.length());
        assertEquals(id, new Screen().activity.installationId);
    }

    @Test
    public void startupFailureShowsCompatibilityText() {
        prefs("nexus_device").edit().putInt("installation_id", 7).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        String text = ((TextView) content.getChildAt(0)).getText().toString();
        assertEquals(activity.getString(R.string.compatibility_error, "ClassCastException"), text);
    }

    @Test
    public void bottomNavigationOpensEachPageAndDragScrolls() throws Exception {
        prefs("nexus_state").edit().putBoolean("persian", false).commit();
        Screen screen = new Screen();
        String[] titles = {"Home", "Games & Apps", "Network", "Statistics", "Account"};
        for (int page : new int[] {1, 2, 3, 4, 0, 1}) {
            screen.page(page);
            assertTrue(titles[page], screen.shows(titles[page]));
        }
        screen.drag(400);
        assertTrue(screen.view.scrollOffset > 0);
        screen.tap(3, "com.discord"); // below the fold before the drag
        assertTrue(screen.state.apps.contains("com.discord"));
        screen.page(2);
        assertEquals(0f, screen.view.scrollOffset, 0f);
    }

    @Test
    public void pickingAGameKeepsItAndTappingAgainClearsIt() throws Exception {
        Screen screen = new Screen();
        screen.page(1);
        screen.tap(2, "com.tencent.ig");
        assertEquals("com.tencent.ig", prefs("nexus_state").getString("game", ""));
        screen.page(0);
        assertTrue(screen.shows("PUBG Mobile"));
        screen.page(1);
        screen.tap(2, "com.tencent.ig");
        assertEquals("", prefs("nexus_state").getString("game", null));
        assertTrue(screen.shows("Game selection cleared."));
    }

    @Test
    public void companionTogglesKeepFocusAndTargetMode() throws Exception {
        Screen screen = new Screen();
        screen.drag(300);
        screen.tap(3, "com.spotify.music");
        screen.tap(3, "com.discord");
        SharedPreferences prefs = prefs("nexus_state");
        assertEquals(Set.of("com.spotify.music", "com.discord"), prefs.getStringSet("apps", null));
        assertEquals("com.discord", prefs.getString("focused_app", ""));
        assertEquals("apps", prefs.getString("target_mode", ""));
        screen.tap(3, "com.discord");
        assertEquals("com.spotify.music", prefs.getString("focused_app", ""));
        screen.tap(3, "com.spotify.music");
        assertEquals("game", prefs.getString("target_mode", ""));
        assertTrue(prefs.getStringSet("apps", null).isEmpty());
    }

    @Test
    public void choosingARouteIsKeptAndShownOnHome() throws Exception {
        prefs("nexus_state").edit().putString("servers_json", ROUTES).putInt("server_revision", 3).commit();
        Screen screen = new Screen();
        screen.page(2);
        assertTrue(screen.shows("Revision 3"));
        screen.tap(4, "second");
        assertEquals("second", prefs("nexus_state").getString("server", ""));
        screen.page(0);
        assertTrue(screen.shows("TWO"));
        screen.page(2);
        screen.tap(4, "auto");
        screen.page(0);
        assertTrue(screen.shows("ONE"));
    }

    @Test
    public void languageSwitchTurnsTheScreenToEnglishAndBack() throws Exception {
        Screen screen = new Screen();
        screen.page(4);
        screen.tap(8, "0");
        assertFalse(prefs("nexus_state").getBoolean("persian", true));
        assertTrue(screen.shows("Library"));
        screen.tap(8, "0");
        assertTrue(prefs("nexus_state").getBoolean("persian", false));
        assertTrue(screen.shows("\u062d\u0633\u0627\u0628"));
    }

    static final String ROUTES = "[{\"id\":\"second\",\"name\":\"Second\",\"code\":\"TWO\",\"host\":\"127.0.0.1\","
            + "\"port\":9002,\"priority\":2},{\"id\":\"first\",\"name\":\"First\",\"code\":\"ONE\","
            + "\"host\":\"127.0.0.1\",\"port\":9001,\"priority\":1}]";

}
