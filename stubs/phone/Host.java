/*
 * Stand-in for the phone that hosts the app: Robolectric plays Android here, and this class does
 * the rest of a phone's part. It points the app's account service setting at the stand-in in
 * stubs/account, puts the Hysteria stand-in in the app's native library folder, answers the VPN
 * consent dialog with "allow", creates and commands the services the app starts, runs the main
 * thread in step with the clock, delivers taps and saves the screen as a PNG. Tests share it, and
 * it is the start command:
 *   mvn test -Dtest=Host [-Dphone.installed=<package>,...] [-Dphone.taps="<x>,<y> wait:<seconds> ..."]
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import account.AccountService;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.VpnService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.dashboard.AppState;

import ir.fendetra.mobile.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Host {
    public static AccountService service;
    public static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    static {
        // Like a phone switched off: no engine outlives the run, even one a failed test left behind.
        Runtime.getRuntime().addShutdownHook(
                new Thread(() -> ProcessHandle.current().descendants().forEach(ProcessHandle::destroy)));
    }

    /** A fresh phone: services of an earlier run stopped, the app's settings and engine in place. */
    public static void boot() throws IOException {
        shutdown();
        if (service == null) service = AccountService.start(0, Path.of("stubs/account/routes.json"));
        System.setProperty("nexus.api", "http://127.0.0.1:" + service.port());
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/hysteria").getAbsolutePath();
        AppState.instance = null;
    }

    public static void shutdown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException alreadyGone) {
                // The service of an earlier run may already be torn down.
            }
        }
        services.clear();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the phone for the given time: main thread, VPN consent and the services the app starts. */
    public static void run(Activity activity, long millis) throws Exception {
        for (long waited = 0; waited <= millis; waited += 50) {
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            if (request != null && request.intent.filterEquals(VpnService.prepare(activity))) {
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
            }
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                deliver(started);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Hands a start intent to its service, as Android does: created first if not running. */
    public static Service deliver(Intent intent) throws ClassNotFoundException {
        ServiceController<? extends Service> controller = services.get(intent.getComponent());
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            if (controller != null) controller.destroy();
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            controller = Robolectric.buildService(type, intent).create();
            services.put(intent.getComponent(), controller);
        }
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws the screen as the phone shows it. */
    public static Bitmap draw(View view) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    @Test
    public void start() throws Exception {
        boot();
        for (String app : System.getProperty("phone.installed", "").split(",")) {
            if (!app.isBlank()) install(app.trim());
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Account service stand-in at " + System.getProperty("nexus.api"));
        File png = new File("target/screen.png");
        run(activity, 1000);
        save(screen, png);
        for (String step : System.getProperty("phone.taps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            if (step.startsWith("wait:")) {
                run(activity, Long.parseLong(step.substring(5)) * 1000L);
            } else {
                String[] point = step.split(",");
                tap(screen, Float.parseFloat(point[0]), Float.parseFloat(point[1]));
                run(activity, 1500);
            }
            save(screen, png);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
        shutdown();
    }

    private static void save(View screen, File png) throws IOException {
        try (FileOutputStream output = new FileOutputStream(png)) {
            draw(screen).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
