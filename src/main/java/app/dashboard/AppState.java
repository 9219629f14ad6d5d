package app.dashboard;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppState {
    public final ArrayList<Route> servers = new ArrayList<>();
    public String phone = "";
    public String plan = "";
    public String game = "";
    public final HashSet<String> apps = new HashSet<>();
    public String targetMode = "game";
    public String focusedApp = "com.discord";
    public String serverChoice = "auto";
    public int serverRevision = 0;
    public boolean connected = false;
    public boolean connecting = false;
    public boolean persianUi = false;

    public long latency = -1L;
    public long jitter = -1L;
    public long packetLoss = -1L;
    public long rxTotal = 0L;
    public long txTotal = 0L;
    public final long[] latencySamples = new long[30];
    public final long[] jitterSamples = new long[30];
    public final long[] lossSamples = new long[30];
    public final long[] trafficSamples = new long[30];
    public int sampleCount = 0;
    public int samplePos = 0;
    public long lastSampleTime = 0L;

    /** Persistent preferences store for login, selection, and server-list cache. */
    public final SharedPreferences prefs;
    public String token;
    public static AppState instance;

    /** Creates or returns the shared application state singleton. */
    public static synchronized AppState getInstance(Context context) {
        if (instance == null) instance = new AppState(
                context.getApplicationContext());
        return instance;
    }

    /**
     * Loads persisted credentials, selection state, and cached servers.
     *
     * @param context application context used for SharedPreferences access
     */
    public AppState(Context context) {
        prefs = context.getSharedPreferences("nexus_state", Context.MODE_PRIVATE);
        token = getStringPref("token", "");
        phone = getStringPref("phone", "");
        plan = getStringPref("plan", "");
        game = getStringPref("game", game);
        serverChoice = getStringPref("server", "auto");
        Set<String> loadedApps;
        try {
            Set<String> stored = prefs.getStringSet("apps", Collections.emptySet());
            loadedApps = stored == null
                    ? Collections.emptySet() : new HashSet<>(stored);
        } catch (ClassCastException corrupted) {
            // Discard a stored value of the wrong type.
            prefs.edit().remove("apps").apply();
            loadedApps = Collections.emptySet();
        }
        apps.addAll(loadedApps);
        if (!AppCatalog.isGamePackage(game)) game = "";
        for (Iterator<String> packages = apps.iterator();
                packages.hasNext();) {
            if (!AppCatalog.isAppPackage(packages.next())) packages.remove();
        }
        prefs.edit().putString("game", game)
                .putStringSet("apps", new HashSet<>(apps)).apply();
        targetMode = getStringPref("target_mode", "game");
        focusedApp = getStringPref("focused_app", focusedApp);
        if (!"apps".equals(targetMode)) targetMode = "game";
        // App mode without any selected app falls back to game mode.
        if ("apps".equals(targetMode) && apps.isEmpty()) targetMode = "game";
        if (!apps.isEmpty() && !apps.contains(focusedApp)) {
            focusedApp = apps.iterator().next();
        }
        try { persianUi = prefs.getBoolean("persian", true); }
        catch (ClassCastException corrupted) {
            prefs.edit().remove("persian").apply();
            persianUi = true;
        }
        try {
            JSONArray cached = new JSONArray(getStringPref("servers_json", "[]"));
            try { serverRevision = prefs.getInt("server_revision", 0); }
            catch (ClassCastException corrupted) {
                prefs.edit().remove("server_revision").apply();
                serverRevision = 0;
            }
            for (int index = 0; index < cached.length(); index++) {
                Route route = new Route(cached.getJSONObject(index));
                if (route.isUsable()) servers.add(route);
            }
            Collections.sort(servers, new ServerRankComparator());
        } catch (Exception ignore) {
            servers.clear();
            serverRevision = 0;
            // Drop a malformed route cache.
            prefs.edit().remove("servers_json").remove("server_revision").apply();
        }
    }

    /**
     * Selects the connection route for this session. Manual mode returns the
     * chosen route when it is usable; otherwise the first usable route in
     * sorted order is returned.
     */
    public final Route selectServer() {
        boolean automatic = "auto".equals(serverChoice);
        if (!automatic) {
            for (Route route : servers) {
                if (route.id.equals(serverChoice) && route.isUsable()) return route;
            }
        }
        for (Route route : servers) if (route.isUsable()) return route;
        return null;
    }

    /**
     * Builds the list of selected packages: the selected game first, then the
     * selected apps that are still in the catalog.
     */
    public final ArrayList<String> getSelectedApps() {
        ArrayList<String> packages = new ArrayList<>();
        if (AppCatalog.isGamePackage(game)) packages.add(game);
        for (String packageName : apps) {
            if (AppCatalog.isAppPackage(packageName) && !packages.contains(packageName)) {
                packages.add(packageName);
            }
        }
        return packages;
    }

    public final boolean isLoggedIn() {
        return token != null && !token.isEmpty();
    }

    public final void logout() {
        token = "";
        phone = "";
        plan = "";
        prefs.edit().remove("token").remove("phone").remove("plan").apply();
    }

    /**
     * Reconstructs a chronologically ordered sample series.
     *
     * @param metric 0 for latency, 1 for jitter, 2 for loss, anything else for traffic
     * @return samples ordered from oldest to newest
     */
    public final synchronized long[] getSamples(int metric) {
        long[] rawSamples = metric == 0 ? latencySamples : metric == 1 ? jitterSamples
                : metric == 2 ? lossSamples : trafficSamples;
        long[] ordered = new long[sampleCount];
        // Once full, samplePos points at the oldest retained element.
        int oldest = sampleCount == rawSamples.length ? samplePos : 0;
        for (int index = 0; index < sampleCount; index++) {
            ordered[index] = rawSamples[(oldest + index) % rawSamples.length];
        }
        return ordered;
    }

    /** Reads a string preference and discards malformed cached client state. */
    public final String getStringPref(String key, String fallback) {
        try {
            String value = prefs.getString(key, fallback);
            return value != null ? value : fallback;
        } catch (ClassCastException malformed) {
            prefs.edit().remove(key).apply();
            return fallback;
        }
    }

    /** Replaces the route list and caches it together with its revision. */
    public final void saveServers(JSONArray source, int revision) {
        servers.clear();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            Route route = new Route(item);
            if (route.isUsable()) servers.add(route);
        }
        Collections.sort(servers, new ServerRankComparator());
        serverRevision = revision;
        prefs.edit().putString("servers_json", source.toString())
                .putInt("server_revision", revision).apply();
    }

    /** Returns the in-memory session counters to a disconnected state. */
    public final synchronized void resetSession() {
        packetLoss = -1L;
        jitter = -1L;
        latency = -1L;
        txTotal = 0L;
        rxTotal = 0L;
        samplePos = 0;
        sampleCount = 0;
        lastSampleTime = 0L;
    }

    public final void setVpnRequested(boolean requested) {
        prefs.edit().putBoolean("vpn_requested", requested).commit();
    }

    public final boolean isVpnRequested() {
        try { return prefs.getBoolean("vpn_requested", false); }
        catch (ClassCastException corrupted) {
            prefs.edit().remove("vpn_requested").apply();
            return false;
        }
    }
}
