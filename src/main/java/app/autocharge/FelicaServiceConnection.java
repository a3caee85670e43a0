/*
 * Service connection that stores the bound service's Felica instance in App.felica and wakes a
 * thread waiting on App.felicaLock; disconnection does nothing.
 */
package app.autocharge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.felicanetworks.mfc.Felica;

import waon.app.App;

public final class FelicaServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        synchronized (App.felicaLock) {
            // Only the first instance is kept; later connections neither replace it nor notify.
            if (App.felica == null) {
                App.felica = ((Felica.LocalBinder) service).getInstance();
                App.felicaLock.notify();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {

    }
}
