/*
 * Runnable that dispatches on kind. Kind 0 drains a HysteriaRunner's process output, 1 starts the
 * tunnel through TProxyService.launchTunnel, and any other value shows a fixed toast on a
 * DashboardView. The target is cast by kind, so its type must match or run throws
 * ClassCastException.
 */
package app.tunnel;

import app.dashboard.DashboardView;

import hev.sockstun.TProxyService;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;

    public BackgroundTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: drainProcessOutput((HysteriaRunner) target); break;
            case 1: TProxyService.launchTunnel((TProxyService) target); break;
            default: ((DashboardView) target).showToast(
                    "\u062f\u0627\u0646\u0644\u0648\u062f \u062e\u0648\u062f\u06a9\u0627\u0631 \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0645\u06cc\u200c\u06a9\u0646\u06cc\u0645.", true);
                break;
        }
    }

    /**
     * Runs until end of stream, which comes when the process exits or HysteriaRunner.stop destroys
     * it.
     */
    private static void drainProcessOutput(HysteriaRunner runner) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(runner.process.getInputStream()))) {
            while (reader.readLine() != null) {
                // Drain the output so the process cannot block on a full pipe.
            }
        } catch (Exception ignore) {
            // Reading stops once the stream fails or closes.
        }
    }
}
