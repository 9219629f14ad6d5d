package app.tunnel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.dashboard.VpnStateReceiver;

import ir.fendetra.mobile.MainActivity;

/**
 * Static wrappers around Android calls for the connection notification channel and builder,
 * foreground-service start and status-receiver registration. createConnectionChannel and
 * createConnectionBuilder use the same channel id, and they must keep matching, or notifications
 * would target a channel that was never created.
 */
public abstract class NotificationHelper {
    public static NotificationChannel createConnectionChannel() {
        return new NotificationChannel("nexus_connection", "Nexus connection", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Active gaming route status");
    }

    public static Notification.Builder createConnectionBuilder(Context context) {
        return new Notification.Builder(context, "nexus_connection");
    }

    public static void startForegroundIntent(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

    public static void registerStatusReceiver(MainActivity activity, VpnStateReceiver receiver,
            IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
