/*
 * Holds one Activity, fixed at construction and readable through the public final activity field.
 */
package base;

import android.app.Activity;

import app.autocharge.BackPressCallback;

public final class BackInterceptor {

    public final Activity activity;

    public BackInterceptor(BackPressCallback callback, Activity activity) {
        this.activity = activity;
    }
}
