package app.dashboard;

import ir.fendetra.mobile.MainActivity;

import org.json.JSONObject;

/** Account calls that need no answer on screen. Action 0 ends a session on the service. */
public final class AccountTask implements Runnable {
    public final MainActivity activity;
    public final String token;
    public final int action;

    public AccountTask(MainActivity activity, String token, int action) {
        this.activity = activity;
        this.token = token;
        this.action = action;
    }

    @Override public final void run() {
        if (action != 0) return;
        try {
            NexusApi.sendRequest("POST", "/api/auth/app/logout", new JSONObject(), token);
        } catch (Exception ignored) {
            // Ignored: the session here is already cleared.
        }
    }
}
