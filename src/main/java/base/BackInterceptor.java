package base;

import android.app.Activity;

import app.autocharge.AppContext;

public final class BackInterceptor {

    public final Activity activity;

    public BackInterceptor(AppContext callback, Activity activity) {
        this.activity = activity;
    }
}
