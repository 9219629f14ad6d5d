package app.dashboard;

import android.view.View;
import android.view.WindowInsets;

/** Keeps the dashboard's top and bottom insets at the system bars' insets. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final DashboardView view;

    public InsetsListener(DashboardView view) {
        this.view = view;
    }

    @Override public final WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        view.topInset = insets.getSystemWindowInsetTop();
        view.bottomInset = insets.getSystemWindowInsetBottom();
        view.invalidate();
        return insets;
    }
}
