package base;

import android.app.Activity;

import app.autocharge.AppContext;

public final class BackInterceptor {

    public final AppContext callback;

    public final Activity activity;

    public BackInterceptor(AppContext callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }
}
