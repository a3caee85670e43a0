/*
 * Service connection that stores the bound service's FSC instance in App.fsc and wakes a thread
 * waiting on App.fscLock; disconnection does nothing.
 */
package app.autocharge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.felicanetworks.mfc.FSC;

import waon.app.App;

public final class FscServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        synchronized (App.fscLock) {
            if (App.fsc == null) {
                App.fsc = ((FSC.LocalBinder) service).getInstance();
                // notify wakes one waiter and requires holding the lock, which the synchronized
                // block provides.
                App.fscLock.notify();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {

    }
}
