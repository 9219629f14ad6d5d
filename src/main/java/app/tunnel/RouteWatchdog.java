/*
 * Runnable that reschedules itself on a handler. Action 0 checks a TProxyService tunnel every 2 s,
 * and any other action re-syncs a signed-in MainActivity's account every 20 s while connected or
 * 45 s otherwise. Each healthy tunnel check hands the traffic counted since the service baseline
 * to a TrafficProbe on a new thread. An unhealthy check calls fail unless the service is stopping,
 * and it does not reschedule.
 */
package app.tunnel;

import android.content.ContextWrapper;

import hev.sockstun.TProxyService;

import ir.fendetra.mobile.MainActivity;

public final class RouteWatchdog implements Runnable {
    public final int action;
    public final ContextWrapper service;

    public RouteWatchdog(ContextWrapper service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                if (((TProxyService) service).tun != null && !((TProxyService) service).stopping) {
                    boolean proxyAlive;
                    // Locks the runner so stop cannot null process between the null check and
                    // isAlive.
                    synchronized (((TProxyService) service).hysteria) {
                        proxyAlive = ((TProxyService) service).hysteria.process != null
                                && ((TProxyService) service).hysteria.isAlive();
                    }
                    if (proxyAlive && TProxyService.nativeRunning()) {
                        long[] stats = TProxyService.nativeStats();
                        // Indexes 1 and 3 are read as tx and rx; a null or short array yields 0,
                        // and negative counters clamp to 0.
                        long tx = stats != null && stats.length > 1 ? Math.max(0L, stats[1]) : 0L;
                        long rx = stats != null && stats.length > 3 ? Math.max(0L, stats[3]) : 0L;
                        // Deltas clamp at zero, e.g. a counter of 100 against a baseline of 150
                        // reports 0 instead of -50.
                        long txDelta = Math.max(0L, tx - ((TProxyService) service).baselineTx);
                        long rxDelta = Math.max(0L, rx - ((TProxyService) service).baselineRx);
                        // A separate thread per tick keeps the handler from waiting on the probe.
                        new Thread(new TrafficProbe(this, rxDelta, txDelta), "nexus-probe").start();
                        ((TProxyService) service).handler.postDelayed(this, 2_000L);
                        return;
                    }
                }
                // Reached when the tunnel is gone, the process has died or the native side has
                // stopped; no further tick is posted.
                if (!((TProxyService) service).stopping) {
                    ((TProxyService) service).fail("Route stopped unexpectedly. Tap Boost to reconnect.");
                }
                break;
            default: pollSessionStatus((MainActivity) service); break;
        }
    }

    private void pollSessionStatus(MainActivity activity) {
        if (activity.state.isLoggedIn()) {
            activity.startAccountSync(true);
        }
        // Reschedules whether or not a sync started, so polling continues after logout.
        activity.mainHandler.postDelayed(this,
                activity.state.connected ? 20_000L : 45_000L);
    }
}
