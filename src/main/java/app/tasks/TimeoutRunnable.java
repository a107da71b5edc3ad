/*
 * Runs on MainActivity's main-looper handler and shares pendingAuthResult and timeoutRunnable with
 * takeAuthCallback, which removes this callback when a URL arrives first, so only one of the two
 * answers the waiting result.
 */
package app.tasks;

import app.results.MethodResult;
import tech.dorverel.npv.npv_ui.MainActivity;

/**
 * Posted with the awaitAuthCallback timeout. When it runs, the waiting result gets an error and
 * the wait is cleared, so a later call may wait again.
 */
public final class TimeoutRunnable implements Runnable {
    public final MainActivity activity;

    public TimeoutRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The result is read into a local before the fields are cleared, so the error still
        // reaches the call that was waiting.
        MethodResult waiting = activity.pendingAuthResult;
        activity.pendingAuthResult = null;
        activity.timeoutRunnable = null;
        if (waiting != null) {
            waiting.error("auth_callback_timeout", "Timed out waiting for the authorization callback.", null);
        }
    }
}
