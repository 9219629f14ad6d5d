package app.dashboard;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import app.tunnel.BackgroundTask;

import ir.fendetra.mobile.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Asks the account service for a newer version, downloads it and offers the install. */
public final class UpdateCheckTask implements Runnable {
    public final MainActivity activity;
    public final Handler handler;
    public final DashboardView view;
    public final SharedPreferences updates;

    public UpdateCheckTask(MainActivity activity, Handler handler, DashboardView view, SharedPreferences updates) {
        this.activity = activity;
        this.handler = handler;
        this.view = view;
        this.updates = updates;
    }

    @Override public final void run() {
        String version;
        String address;
        try {
            JSONObject latest = NexusApi.sendRequest("GET", "/api/app/version?platform=android", null, null);
            version = latest.optString("version", "");
            address = latest.optString("url", "");
            String current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            if (version.isEmpty() || address.isEmpty() || UpdateUtils.compareVersions(version, current) <= 0) return;
        } catch (Exception unavailable) {
            // The next check runs after the 30-minute wait.
            return;
        }
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) directory = activity.getFilesDir();
        File apk = new File(directory, "update.apk");
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(NexusApi.baseUrl()), address).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(apk)) {
                if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                byte[] buffer = new byte[16384];
                for (int read; (read = input.read(buffer)) > 0; ) output.write(buffer, 0, read);
            } finally {
                connection.disconnect();
            }
        } catch (Exception failed) {
            apk.delete();
            handler.post(new BackgroundTask(view, 2));
            return;
        }
        updates.edit().putString("pending_apk", apk.getAbsolutePath()).putString("pending_version", version).apply();
        handler.post(() -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) {
                UpdateUtils.promptInstall(activity, apk, version, view);
            }
        });
    }
}
