package app.felica;

import android.view.ViewGroup;
import android.widget.LinearLayout;

// LayoutHolder.java -- LinearLayout を保持し、UI スレッドで更新するコンテナ
public final class LayoutHolder {
    public LinearLayout container;

    public static final ViewGroup.LayoutParams FILL_PARAMS =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    public LayoutHolder() {
    }

    /**
     * The lock only guards posting the runnable; the update itself runs later on the UI thread.
     */
    public final void postUpdate() {
        synchronized (this) {
            // Mode 1 selects the SplashBuilder action that applies to this holder.
            BaseScreen.runOnUi(new SplashBuilder(this, 1));
        }
    }

    /** Installs the holder as the root view and waits until it is showing. */
    public final void waitForCompletion() {
        BaseScreen.addItem(new SplashBuilder(this, 1));
    }
}
