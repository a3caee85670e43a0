/*
 * Pre-draw listener that cancels each draw pass of its view until TelopScreen.instance or
 * BaseScreen.current is set, then unregisters itself.
 */
package app.autocharge;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import app.felica.BaseScreen;

public final class PreDrawRemover implements ViewTreeObserver.OnPreDrawListener {

    @NonNull
    public final View view;

    public PreDrawRemover(@NonNull final View view) {
        this.view = view;
    }

    @Override
    public final boolean onPreDraw() {
        // Hold drawing until a screen is available, then stop listening
        if ((TelopScreen.instance != null) || (BaseScreen.current != null)) {
            view.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
        // Returning false cancels this frame; the listener stays registered and runs again on the
        // next pass.
        return false;
    }
}
