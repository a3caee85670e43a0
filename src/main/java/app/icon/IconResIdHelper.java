/*
 * Casts the argument to Icon and returns its drawable resource id; a non-Icon argument throws
 * ClassCastException.
 */
package app.icon;

import android.graphics.drawable.Icon;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

public abstract class IconResIdHelper {
    @DrawableRes
    public static int getIconResId(@NonNull final Object icon) {
        return ((Icon) icon).getResId();
    }
}
