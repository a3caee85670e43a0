/*
 * Timer callback: kind 0 stops NFC reader mode, then calls onTimeout on its CardScreen; any other
 * kind posts a kind-1 CardTask with itself as target to the UI thread.
 */
package app.autocharge;

import java.util.TimerTask;

import app.felica.BaseScreen;
import app.felica.WaonCard;

public final class ScheduledTask extends TimerTask {
    public final int type;
    public final Object target;

    public ScheduledTask(final int kind, final Object obj) {
        super();
        this.type = kind;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                WaonCard.stopReaderMode();
                ((CardScreen) this.target).onTimeout();
                break;
            default:
                BaseScreen.runOnUiThread(new CardTask(1, this));
                break;
        }
    }

}
