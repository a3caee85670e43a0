/*
 * Base for back inputs attached to a BackDispatcher. handleBack first starts a gesture if this
 * input is not enabled. If this input then owns the active gesture, it clears DispatchState and
 * either runs the host fallback, when no callback exists, or applies the app's back rules to the
 * current screen. On that path it ends by publishing IdleState and clearing enabled.
 */
package app.navigation;

import app.activity.BackCallback;
import app.activity.BackDispatcherHost;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import app.autocharge.TelopScreen;
import app.felica.BaseScreen;

import waon.app.App;

public abstract class BackInputHandler {

    public BackDispatcher dispatcher;
    /**
     * When false, handleBack starts a gesture itself with no event, so a plain back press is
     * treated as a completed gesture.
     */
    public boolean enabled;

    public void onEnabledChanged(boolean enabled) {
    }

    public final void handleBack() {
        BackDispatcher dispatcher = this.dispatcher;
        if (dispatcher == null) {
            throw new IllegalStateException("This input is not added to any dispatcher.");
        }

        if (!this.enabled) {
            dispatcher.startBackGesture(this, null);
        }

        DispatchState callbacks = dispatcher.state;
        BackDispatcherHost host = dispatcher.host;

        int direction = -1;

        // Only the input that started the gesture may finish it. A direction of 0 means no gesture
        // is running, and in either case this input is just disabled.
        if (!equals(callbacks.activeInput) || direction != callbacks.direction) {
            this.enabled = false;
            return;
        }

        // The callback captured at gesture start is preferred; it is looked up again only if none
        // was found then.
        BackCallback next = callbacks.activeCallback;
        if (next == null) {
            next = callbacks.findCallback(direction);
        }

        // Reset before the back action, so direction is 0 again, which startBackGesture requires
        // before it can begin a new gesture.
        callbacks.activeCallback = null;
        callbacks.direction = 0;
        callbacks.activeInput = null;

        if (next == null) {
            host.dispatcher.fallback.run();
        } else {
            Activity activity = next.owner.activity;
            Thread thread = App.workerThread;
            // Only react while the worker thread is blocked waiting
            if (thread != null && (thread.getState() == Thread.State.WAITING || App.workerThread.getState() == Thread.State.TIMED_WAITING)) {
                if (BaseScreen.current != null) {
                    // From Android 12 (S) on, these three screen ids move the task to the
                    // background instead of going back.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ("KMGZ00".equals(BaseScreen.current.screenId) ||
                                    "VerUp".equals(BaseScreen.current.screenId) ||
                                    "KMGZ08".equals(BaseScreen.current.screenId))) {
                        activity.moveTaskToBack(true);
                    } else {
                        BaseScreen screen = BaseScreen.current;
                        InputMethodManager imm = (InputMethodManager) App.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(App.rootLayout.getWindowToken(), 0);
                        // A non-empty first button label means the screen handles back itself.
                        // Otherwise, a second label of "終了" (quit) exits the app.
                        String firstLabel = screen.buttonLabels[0];
                        if (firstLabel.length() > 0) {
                            screen.onBack();
                        } else if (BaseScreen.current != null && screen.buttonLabels[1].equals("終了")) {
                            App.exitApp();
                        }
                    }
                }

                // This check is independent of the screen branch above, so one call may do both.
                // TelopScreen.mode 1 or 3 also leaves the app: it exits below S and moves the task
                // to the background from S on.
                int telopMode = TelopScreen.mode;
                if (telopMode == 1 || telopMode == 3) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {

                        App.exitApp();
                    } else {
                        activity.moveTaskToBack(true);
                    }
                }
            }
        }

        // Reached only by the input that finished the gesture; it tells observers of state that
        // the gesture has ended.
        callbacks.state.setValue(IdleState.IDLE);

        this.enabled = false;
        return;
    }
}
