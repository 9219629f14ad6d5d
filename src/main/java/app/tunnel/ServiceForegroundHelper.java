/*
 * Removes the tunnel service's notification as it leaves the foreground.
 */
package app.tunnel;

import android.app.Service;

import hev.sockstun.TProxyService;

public abstract class ServiceForegroundHelper {
    public static void stopServiceForeground(TProxyService service) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }
}
