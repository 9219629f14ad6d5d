package app.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ir.fendetra.mobile.MainActivity;

/** Turns TProxyService's status broadcasts into the AppState values that Home and Stats draw. */
public final class VpnStateReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public VpnStateReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final void onReceive(Context context, Intent intent) {
        AppState state = activity.state;
        String status = String.valueOf(intent.getStringExtra("state"));
        switch (status) {
            case "connecting" -> state.connecting = true;
            case "connected" -> {
                state.connected = true;
                state.connecting = false;
                long loss = intent.getLongExtra("loss", -1L);
                // The service's first report carries no measurement; each probe report does.
                if (loss >= 0) record(state, intent.getLongExtra("latency", -1L), intent.getLongExtra("jitter", -1L),
                        loss, intent.getLongExtra("up", 0L), intent.getLongExtra("down", 0L));
            }
            case "error" -> {
                end(state);
                activity.dashboard.showToast(intent.getStringExtra("message"), true);
            }
            case "disconnected" -> end(state);
            default -> { }
        }
        activity.dashboard.invalidate();
    }

    private static void end(AppState state) {
        state.connected = false;
        state.connecting = false;
        state.resetSession();
    }

    private static void record(AppState state, long latency, long jitter, long loss, long up, long down) {
        synchronized (state) {
            state.latency = latency;
            state.jitter = jitter;
            state.packetLoss = loss;
            state.txTotal = up;
            state.rxTotal = down;
            // In the order the tiles draw them: latency, jitter, loss, traffic.
            state.latencySamples[state.samplePos] = latency;
            state.jitterSamples[state.samplePos] = jitter;
            state.lossSamples[state.samplePos] = loss;
            state.trafficSamples[state.samplePos] = up + down;
            state.samplePos = (state.samplePos + 1) % state.latencySamples.length;
            state.sampleCount = Math.min(state.sampleCount + 1, state.latencySamples.length);
            state.lastSampleTime = System.currentTimeMillis();
        }
    }
}
