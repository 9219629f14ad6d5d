package ir.fendetra.mobile;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.dashboard.AppState;
import app.dashboard.DashboardView;
import app.dashboard.HitArea;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import phone.Host;

/** MainActivity on the phone stand-in, used as a person uses it: looking at the screen and tapping it. */
final class Screen {
    final MainActivity activity;
    final DashboardView view;
    final AppState state;

    Screen() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.dashboard;
        state = activity.state;
    }

    /** Every text drawn on the screen now. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    boolean shows(String text) {
        return texts().stream().anyMatch(drawn -> drawn.contains(text));
    }

    /** Taps the middle of the drawn area of this kind whose label (or else index) is the key. */
    void tap(int kind, String key) {
        Host.draw(view);
        for (HitArea area : new ArrayList<>(view.hitTargets)) {
            if (area.kind != kind || !key.equals(area.label == null ? String.valueOf(area.index) : area.label)) continue;
            float y = kind == 10 ? area.bounds.centerY() : area.bounds.centerY() - view.scrollOffset;
            assertTrue("area " + kind + "/" + key + " is on screen",
                    kind == 10 || y > 0 && y < view.getHeight() - 80 * view.density);
            Host.tap(view, area.bounds.centerX(), y);
            return;
        }
        fail("no area " + kind + "/" + key + " on page " + view.page);
    }

    void page(int index) {
        tap(10, String.valueOf(index));
    }

    /** Drags the content up by the given number of dp. */
    void drag(float dp) {
        Host.draw(view);
        float x = view.getWidth() / 2f, from = view.getHeight() * 0.7f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int step = 1; step <= 10; step++) {
            float y = from - step * dp * view.density / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, from - dp * view.density, 0));
    }

    /** Runs the phone until the condition holds. */
    void until(String what, BooleanSupplier condition, long timeoutMillis) throws Exception {
        for (long waited = 0; !condition.getAsBoolean(); waited += 100) {
            if (waited > timeoutMillis) fail("timed out waiting for " + what);
            Host.run(activity, 100);
        }
    }
}
