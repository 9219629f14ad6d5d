package app.dashboard;

import ir.fendetra.mobile.MainActivity;

/** Shows the user code that the service gave, to be approved on the website. */
public final class DeviceApprovalTask implements Runnable {
    public final MainActivity activity;
    public final String userCode;
    public final int action;

    public DeviceApprovalTask(MainActivity activity, String userCode, int action) {
        this.activity = activity;
        this.userCode = userCode;
        this.action = action;
    }

    @Override public final void run() {
        activity.dashboard.setAuthText("Approve this code on the website to sign in.", userCode);
    }
}
