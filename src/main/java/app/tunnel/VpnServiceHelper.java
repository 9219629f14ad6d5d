/*
 * Static wrappers that mark the VPN network unmetered and put TProxyService in the foreground with
 * notification id 41 as a special-use service type.
 */
package app.tunnel;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

import hev.sockstun.TProxyService;

public abstract class VpnServiceHelper {
    public static void disableMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void startServiceForeground(TProxyService service, Notification notification) {
        int serviceSpecialUse = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        service.startForeground(41, notification, serviceSpecialUse);
    }
}
