/*
 * Sets up the dashboard screen, drives the VPN service and handles downloaded updates. onCreate
 * styles the system bars and loads or creates a stored installation id. It then shows a
 * DashboardView, registers statusReceiver for TProxyService status broadcasts and posts
 * refreshTask on the main handler. It may also queue an update check on the executor. onResume
 * starts an account sync when logged in, then checks the pending APK recorded in "nexus_updates"
 * before offering to install it. startVpn and stopVpn send intents to TProxyService and keep the
 * AppState connecting, connected and requested flags in step, and onDestroy tears down the
 * handler, receiver and executor.
 */
package ir.fendetra.mobile;

import app.dashboard.AccountSyncTask;
import app.dashboard.AppState;
import app.dashboard.Callback;
import app.dashboard.DashboardView;
import app.dashboard.NexusApi;
import app.dashboard.UpdateCheckTask;
import app.dashboard.UpdateUtils;
import app.dashboard.VpnStateReceiver;
import app.dashboard.WindowUtils;
import app.tunnel.NotificationHelper;
import app.tunnel.RouteWatchdog;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.TextView;

import hev.sockstun.TProxyService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dashboard screen. It builds the dashboard view, keeps the app state and handles the pending-update
 * flow. Any startup failure falls back to a plain error text.
 */
public final class MainActivity extends Activity implements Callback {
  public static final int DEFAULT_FLAGS = 0;
  /**
   * Three worker threads run UpdateCheckTask and AccountSyncTask off the main thread; shutdownNow
   * in onDestroy interrupts running tasks, and any later execute call is rejected.
   */
  public final ExecutorService executor = Executors.newFixedThreadPool(3);
  /**
   * Every callback posted here, refreshTask included, is dropped in onDestroy through
   * removeCallbacksAndMessages(null).
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public final NexusApi serialQueue = new NexusApi();
  public final VpnStateReceiver statusReceiver = new VpnStateReceiver(this);
  public final RouteWatchdog refreshTask = new RouteWatchdog(this, 1);
  /**
   * Set only when registration succeeds, so onDestroy unregisters only a receiver that was
   * actually registered; unregistering an unknown receiver throws.
   */
  public boolean receiverRegistered;
  /**
   * Becomes true only after the whole setup has succeeded; while it is false, as when the fallback
   * text is shown, onResume skips account sync and the update prompt.
   */
  public boolean created;
  public volatile boolean signingIn;
  public volatile long lastUpdate;
  public AppState state;
  public String installationId;
  public DashboardView dashboard;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      Window window = getWindow();
      // Bar styling has its own catch so that a failure here only loses the colours and does not
      // replace the screen with the fallback text.
      try {
        window.setStatusBarColor(0xFF05020A);
        window.setNavigationBarColor(0xFF08040E);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          WindowUtils.disableFitSystemWindows(window);
          WindowInsetsController controller = window.getInsetsController();
          if (controller != null) {
            WindowUtils.setSwipeBarsBehavior(controller);
          }
        }
      } catch (RuntimeException ignored) {
      }
      state = AppState.getInstance(this);
      SharedPreferences device = getSharedPreferences("nexus_device", MODE_PRIVATE);
      String stored = device.getString("installation_id", "");
      // The id is generated once and persisted, so every later launch reuses the same UUID.
      if (stored == null || stored.isEmpty()) {
        stored = UUID.randomUUID().toString();
        device.edit().putString("installation_id", stored).apply();
      }
      installationId = stored;
      dashboard = new DashboardView(this, state, this);
      setContentView(dashboard);
      IntentFilter filter = new IntentFilter(TProxyService.ACTION_STATUS);
      try {
        // From API 33 the receiver is registered through NotificationHelper; older releases use
        // the plain registerReceiver call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          NotificationHelper.registerStatusReceiver(this, statusReceiver, filter);
        } else {
          registerReceiver(statusReceiver, filter);
        }
        receiverRegistered = true;
      } catch (RuntimeException ignored) {
        receiverRegistered = false;
      }
      created = true;
      // Posted only after created is set, so refreshTask never runs for an activity whose setup
      // failed.
      mainHandler.post(refreshTask);
      // Check for updates at most once every 30 minutes.
      SharedPreferences updates = getSharedPreferences("nexus_updates", MODE_PRIVATE);
      long now = System.currentTimeMillis();
      // On the first launch last_check defaults to 0, so the difference is far above 1,800,000 ms
      // and the check runs; if the last check was 10 minutes ago (600,000 ms), the method returns
      // here.
      if (now - updates.getLong("last_check", 0L) < 1800000L) {
        return;
      }
      // The timestamp is saved before the task runs, so a failed check still waits the full 30
      // minutes.
      updates.edit().putLong("last_check", now).apply();
      executor.execute(new UpdateCheckTask(this, mainHandler, dashboard, updates));
    } catch (Throwable error) {
      // MODE_PRIVATE truncates the file, so it only ever holds the most recent startup error.
      try (FileOutputStream log = openFileOutput("startup-error.txt", MODE_PRIVATE)) {
        String text = error.getClass().getName() + ": " + error.getMessage();
        log.write(text.getBytes(StandardCharsets.UTF_8));
      } catch (Exception ignored) {
      }
      TextView fallback = new TextView(this);
      fallback.setText(getString(R.string.compatibility_error, error.getClass().getSimpleName()));
      fallback.setTextColor(0xFFFFFFFF);
      fallback.setBackgroundColor(0xFF08040E);
      fallback.setTextSize(16);
      fallback.setGravity(Gravity.CENTER);
      fallback.setPadding(42, 42, 42, 42);
      setContentView(fallback);
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Runs on every resume, including the first after onCreate, and shows no result.
    if (created && state != null && state.isLoggedIn()) {
      startAccountSync(false);
    }
    if (!created || dashboard == null) return;
    SharedPreferences updates = getSharedPreferences("nexus_updates", MODE_PRIVATE);
    String apkPath = updates.getString("pending_apk", "");
    if (apkPath.isEmpty()) return;
    File apk = new File(apkPath);
    // If the recorded path no longer points to a file, the stale entry is cleared and no file is
    // passed for deletion.
    if (!apk.isFile()) {
      UpdateUtils.clearPendingUpdate(updates, null);
      return;
    }
    String version = updates.getString("pending_version", "");
    // With no stored version, the version is read from the APK's own manifest; an unreadable
    // archive leaves it empty and the download is discarded below.
    if (version.isEmpty()) {
      try {
        PackageInfo apkPackage =
            getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (apkPackage != null) {
          version = apkPackage.versionName == null ? "" : apkPackage.versionName;
        }
      } catch (Exception ignored) {
        version = "";
      }
    }
    if (version.isEmpty()) {
      UpdateUtils.clearPendingUpdate(updates, apk);
      return;
    }
    // If the installed version cannot be read, "0.0.0" is used for the comparison.
    String current = "0.0.0";
    try {
      current = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception ignored) {
    }
    // A pending APK that is not newer, for example 1.2.0 against an installed 1.2.0, is deleted
    // along with its record.
    if (UpdateUtils.compareVersions(version, current) <= 0) {
      UpdateUtils.clearPendingUpdate(updates, apk);
      return;
    }
    // 600,000 ms is 10 minutes: the same version is not prompted again within that window;
    // prompted_at is not written here.
    if (version.equals(updates.getString("prompted_version", ""))
        && System.currentTimeMillis() - updates.getLong("prompted_at", 0) < 600000) {
      return;
    }
    // From API 26, without the install-unknown-apps permission this returns silently and keeps the
    // pending APK for a later resume.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !getPackageManager().canRequestPackageInstalls()) {
      return;
    }
    UpdateUtils.promptInstall(this, apk, version, dashboard);
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Result of the VPN permission request.
    if (requestCode == 40) {
      if (resultCode == RESULT_OK) {
        startVpn();
      } else {
        dashboard.showToast("VPN permission is required for per-app routing.", true);
      }
    }
  }

  @Override
  public final void onDestroy() {
    signingIn = false;
    mainHandler.removeCallbacksAndMessages(null);
    if (receiverRegistered) {
      unregisterReceiver(statusReceiver);
    }
    executor.shutdownNow();
    super.onDestroy();
  }

  public final void startVpn() {
    // The state is marked as connecting before the service starts so the dashboard shows progress
    // at once; the catch block rolls these flags back.
    state.resetSession();
    state.setVpnRequested(true);
    state.connecting = true;
    dashboard.invalidate();
    try {
      Intent intent = new Intent(this, TProxyService.class).setAction(TProxyService.ACTION_CONNECT);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationHelper.startForegroundIntent(this, intent);
      } else {
        startService(intent);
      }
    } catch (Throwable ignored) {
      state.setVpnRequested(false);
      state.connecting = false;
      state.connected = false;
      dashboard.showToast("Android could not start the VPN service. Restart the phone and try again.", true);
      dashboard.invalidate();
    }
  }

  public final void stopVpn() {
    // The request is cleared first; if sending the disconnect action fails, stopService is tried
    // instead, and the local flags are reset whichever path ran.
    state.setVpnRequested(false);
    try {
      startService(new Intent(this, TProxyService.class).setAction(TProxyService.ACTION_DISCONNECT));
    } catch (Throwable ignored) {
      try {
        stopService(new Intent(this, TProxyService.class));
      } catch (Throwable ignoredAgain) {
      }
    }
    state.connected = false;
    state.connecting = false;
    state.resetSession();
    // The null check lets stopVpn run even when onCreate failed before the dashboard was assigned.
    if (dashboard != null) dashboard.invalidate();
  }

  /**
   * Runs AccountSyncTask. It does nothing without a non-empty token.
   */
  public final void startAccountSync(boolean showResult) {
    String token = state.token;
    if (token != null && !token.isEmpty()) {
      executor.execute(new AccountSyncTask(this, token, showResult));
    }
  }
}
