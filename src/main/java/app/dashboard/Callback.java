package app.dashboard;

/** The screen that hosts a DashboardView and handles what its taps start. */
public interface Callback {
}
