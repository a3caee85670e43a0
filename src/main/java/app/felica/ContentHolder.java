package app.felica;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.autocharge.CardTask;

// ContentHolder.java -- LinearLayout を保持し、UI スレッドで表示を更新するコンテナ
public final class ContentHolder {
    public LinearLayout container;

    public static final ViewGroup.LayoutParams FILL_PARAMS =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    public ContentHolder() {
    }

    /**
     * The lock only guards posting the runnable; the update itself runs later on the UI thread.
     */
    public final void postUpdate() {
        synchronized (this) {
            // Mode 2 selects the CardTask action that applies to this holder.
            BaseScreen.runOnUi(new CardTask(2, this));
        }
    }

    /** Installs the holder as the root view and waits until it is showing. */
    public final void waitForCompletion() {
        BaseScreen.addItem(new CardTask(2, this));
    }
}
