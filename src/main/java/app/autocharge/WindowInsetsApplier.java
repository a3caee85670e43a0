/*
 * Insets listener that copies the system-window top and bottom insets into BaseScreen statics and
 * pads its view, keeping left and right padding. The top padding is the system top inset. The
 * bottom padding is the IME height while the keyboard shows, otherwise the system bottom inset.
 * The insets are returned unconsumed.
 */
package app.autocharge;

import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.NonNull;

import app.felica.BaseScreen;

public final class WindowInsetsApplier implements View.OnApplyWindowInsetsListener {

    @NonNull
    @Override
    public final WindowInsets onApplyWindowInsets(@NonNull final View view, @NonNull final WindowInsets insets) {
        final var imeVisible = WindowInsetsHelper.isImeVisible(insets);
        final var imeBottom = WindowInsetsHelper.getImeInsets(insets).bottom;
        final var currentPaddingLeft = view.getPaddingLeft();
        final var systemWindowInsetTop = insets.getSystemWindowInsetTop();
        final var currentPaddingRight = view.getPaddingRight();
        final var systemWindowInsetBottom = insets.getSystemWindowInsetBottom();
        // Stored on every pass, even with the IME up, so BaseScreen keeps the system bar sizes.
        BaseScreen.systemInsetTop = systemWindowInsetTop;
        BaseScreen.systemInsetBottom = systemWindowInsetBottom;
        // While the IME is shown, pad the bottom by the IME height instead of the system bar
        if ((imeBottom != 0) && imeVisible) {
            view.setPadding(currentPaddingLeft, systemWindowInsetTop, currentPaddingRight, imeBottom);
            return insets;
        }
        view.setPadding(currentPaddingLeft, systemWindowInsetTop, currentPaddingRight, systemWindowInsetBottom);
        return insets;
    }
}
