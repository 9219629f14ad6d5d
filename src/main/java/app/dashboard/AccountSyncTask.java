package app.dashboard;

import ir.fendetra.mobile.MainActivity;

import org.json.JSONObject;

/** Heartbeat, account and route sync with the account service. */
public final class AccountSyncTask implements Runnable {
    public final MainActivity activity;
    public final String token;
    public final boolean showResult;

    public AccountSyncTask(MainActivity activity, String token, boolean showResult) {
        this.activity = activity;
        this.token = token;
        this.showResult = showResult;
    }

    @Override public final void run() {
        AppState state = activity.state;
        try {
            Route route = state.selectServer();
            NexusApi.sendHeartbeat(token, activity.installationId, state.connected,
                    route == null ? "" : route.id, state.rxTotal, state.txTotal);
            JSONObject account = NexusApi.sendRequest("GET", "/api/auth/app/account", null, token);
            JSONObject routes = null;
            try {
                routes = NexusApi.sendRequest("GET", "/api/auth/app/routes", null, token);
            } catch (ApiException failed) {
                if (failed.statusCode == 401) throw failed;
            }
            JSONObject catalog = routes;
            activity.mainHandler.post(() -> {
                state.phone = account.optString("phone", "");
                state.plan = account.optString("plan", "");
                state.prefs.edit().putString("phone", state.phone).putString("plan", state.plan).apply();
                if (catalog != null && catalog.optJSONArray("routes") != null) {
                    state.saveServers(catalog.optJSONArray("routes"), catalog.optInt("revision", 0));
                } else if (showResult) {
                    new SignInTask(activity, 1).run();
                }
                activity.dashboard.invalidate();
            });
        } catch (ApiException failed) {
            if (failed.statusCode == 401) {
                activity.mainHandler.post(() -> {
                    if (state.connected || state.connecting) activity.stopVpn();
                    state.logout();
                    new SignInTask(activity, 0).run();
                });
            } else if (showResult) {
                activity.mainHandler.post(new SignInTask(activity, 2));
            }
        } catch (Exception unreachable) {
            if (showResult) activity.mainHandler.post(new SignInTask(activity, 2));
        }
    }
}
