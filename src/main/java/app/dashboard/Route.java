package app.dashboard;

import org.json.JSONObject;

/** One route of the account service's route list. */
public final class Route {
    public final String id;
    public final String name;
    public final String code;
    public final String region;
    public final String mode;
    public final String host;
    public final int port;
    public final String password;
    public final String obfsPassword;
    public final String serverName;
    public final String certificatePem;
    public final int priority;
    public final boolean offline;

    public Route(JSONObject source) {
        id = source.optString("id", "");
        name = source.optString("name", id);
        code = source.optString("code", name);
        region = source.optString("region", "");
        mode = source.optString("mode", "hysteria2");
        host = source.optString("host", "");
        port = source.optInt("port", 0);
        password = source.optString("password", "");
        obfsPassword = source.optString("obfsPassword", "");
        serverName = source.optString("serverName", "");
        certificatePem = source.optString("certificatePem", "");
        priority = source.optInt("priority", 100);
        offline = "offline".equals(source.optString("status"));
    }

    /** A route can be dialled when it has an id, a host and a port in range, and is not offline. */
    public boolean isUsable() {
        return !id.isEmpty() && !host.isEmpty() && port > 0 && port <= 65535 && !offline;
    }
}
