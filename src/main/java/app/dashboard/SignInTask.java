/*
 * Runnable that either shows one numbered sign-in or sync outcome on the dashboard, or, for action
 * 3, runs the whole device sign-in flow. The flow gets a device code from NexusApi, posts the user
 * code to the main handler, then polls until approval, expiry or failure. Each ending posts a new
 * SignInTask with the matching message action through mainHandler. The activity's signingIn flag
 * is shared, and clearing it elsewhere stops the poll loop.
 */
package app.dashboard;

import ir.fendetra.mobile.MainActivity;

import org.json.JSONObject;

public final class SignInTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public SignInTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void run() {
        switch (action) {
            case 0:
                activity.dashboard.setPage(4);
                activity.dashboard.showToast("Your session expired. Sign in again.", true);
                break;
            case 1: activity.dashboard.showToast("Route sync failed. Cached routes are still available.", true); break;
            case 2: activity.dashboard.showToast("Could not reach the account service.", true); break;
            // Blocks on network calls and sleeps, so action 3 must run on a worker thread, not
            // through mainHandler.
            case 3: getDeviceCodeAndPoll(activity); break;
            case 4: activity.dashboard.setAuthText("Signed in. Syncing your account\u2026", ""); break;
            case 5: activity.dashboard.setAuthText("The sign-in request expired. Try again.", ""); break;
            default: activity.dashboard.setAuthText("Could not start sign-in. Check your connection.", ""); break;
        }
    }

    private static void getDeviceCodeAndPoll(MainActivity activity) {
        try {
            JSONObject start = NexusApi.startDeviceAuth(activity.installationId);
            String deviceCode = start.getString("deviceCode");
            String userCode = start.getString("userCode");
            // The poll interval has a two-second floor: a server value of 0 or 1 still waits 2 s.
            int interval = Math.max(2, start.optInt("interval", 2));
            activity.mainHandler.post(new DeviceApprovalTask(activity, userCode, 1));
            // expiresIn is in seconds; the default of 600 gives a ten-minute deadline.
            long deadline = System.currentTimeMillis() + start.optInt("expiresIn", 600) * 1000L;
            while (activity.signingIn && System.currentTimeMillis() < deadline) {
                // Sleeping before each poll means the first check comes one interval after the
                // user code is posted.
                Thread.sleep(interval * 1000L);
                JSONObject poll = NexusApi.sendRequest("POST", "/api/auth/device/poll",
                        new JSONObject().put("deviceCode", deviceCode), null);
                if ("approved".equals(poll.optString("status"))) {
                    AppState state = activity.state;
                    String accessToken = poll.getString("accessToken");
                    state.token = accessToken != null ? accessToken : "";
                    state.prefs.edit().putString("token", state.token).apply();
                    // Cleared before the sync starts so other readers of signingIn see the flow as
                    // finished.
                    activity.signingIn = false;
                    activity.mainHandler.post(new SignInTask(activity, 4));
                    activity.startAccountSync(false);
                    return;
                }
            }
            activity.signingIn = false;
            activity.mainHandler.post(new SignInTask(activity, 5));
        } catch (Exception ignore) {
            activity.signingIn = false;
            activity.mainHandler.post(new SignInTask(activity, 6));
        }
    }
}
