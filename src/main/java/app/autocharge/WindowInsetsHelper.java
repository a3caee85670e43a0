/*
 * Static helpers that read the ime() inset type of WindowInsets: keyboard visibility and its
 * insets. WindowInsets.Type requires API level 30 or later.
 */
package app.autocharge;

import android.graphics.Insets;
import android.view.WindowInsets;

import androidx.annotation.NonNull;

public abstract class WindowInsetsHelper {
    public static boolean isImeVisible(@NonNull final WindowInsets windowInsets) {
        return windowInsets.isVisible(WindowInsets.Type.ime());
    }

    @NonNull
    public static Insets getImeInsets(@NonNull final WindowInsets windowInsets) {
        return windowInsets.getInsets(WindowInsets.Type.ime());
    }
}
