/*
 * Runs one latency probe on the service, records the result in the service's rolling window, and
 * pushes averaged latency, jitter, loss and the given traffic deltas as a connected status.
 */
package app.tunnel;

import hev.sockstun.TProxyService;

public final class TrafficProbe implements Runnable {
    public final RouteWatchdog watchdog;
    public final long rxDelta;
    public final long txDelta;

    public TrafficProbe(RouteWatchdog watchdog, long rxDelta, long txDelta) {
        this.watchdog = watchdog;
        this.rxDelta = rxDelta;
        this.txDelta = txDelta;
    }

    @Override public final void run() {
        TProxyService service = (TProxyService) watchdog.service;
        long rawLatency = service.probe();
        // The window, counters and status update all hold the service lock, so probes from
        // successive ticks cannot interleave.
        synchronized (service) {
            service.totalProbes++;
            // A negative probe result counts only as a failure; a success overwrites the oldest
            // slot in the ring.
            if (rawLatency < 0L) {
                service.failedProbes++;
            } else {
                service.latencyWindow[service.latencyPos++ % service.latencyWindow.length] = rawLatency;
                if (service.latencyCount < service.latencyWindow.length) {
                    service.latencyCount++;
                }
            }
            long averageLatency = service.average();
            long jitter = service.jitter();
            // Loss is failures over total probes as a rounded percentage, e.g. 1 failure in 3
            // probes gives 33.
            long packetLoss = service.totalProbes == 0 ? 0L :
                    Math.round((double) service.failedProbes * 100d / service.totalProbes);
            service.status("connected", "Protected",
                    averageLatency, jitter, packetLoss, rxDelta, txDelta);
        }
    }
}
