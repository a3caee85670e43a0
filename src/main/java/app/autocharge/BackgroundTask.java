/*
 * Runnable that resets App state, prepares the base screen and runs the startup checks. Mode 0
 * repeats this sequence, releasing the FeliCa card after each RetrySignalException, while any
 * other mode runs it once.
 */
package app.autocharge;

import app.felica.BaseScreen;
import app.felica.FelicaCard;

import waon.app.App;

public final class BackgroundTask implements Runnable {

    public final int mode;

    public BackgroundTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Retries the whole sequence after releasing the card on a retry signal
                for (; ; ) {
                    try {
                        App.resetState();
                        BaseScreen.prepare();
                        App.runStartupChecks();
                        return;
                    } catch (InterruptedFlowException ignored) {
                        // An interrupted flow ends the task at once, with no retry.
                        return;
                    } catch (RetrySignalException ignored) {
                        FelicaCard.release();
                    }
                }
            // Single attempt: an InterruptedFlowException is swallowed, but a RetrySignalException
            // is not caught here and propagates out of run.
            default:
                try {
                    App.resetState();
                    BaseScreen.prepare();
                    App.runStartupChecks();
                } catch (InterruptedFlowException ignored) {
                }
                return;
        }
    }
}
