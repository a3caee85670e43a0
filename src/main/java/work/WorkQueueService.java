package work;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that hands each started intent to onHandleWork, one at a time, on a background thread.
 */
public abstract class WorkQueueService extends Service {

    public static final Object lock = new Object();

    /**
     * A daemon thread, so pending work does not keep the process alive.
     */
    public static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "WorkQueueService");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A new dispatcher bound to the caller's application; callers hold lock around its use.
     */
    public static WorkDispatcher getWorkDispatcher(Context context, ComponentName component, boolean hasJobId, int jobId) {
        return new WorkDispatcher(context, component);
    }

    public abstract void onHandleWork(Intent intent);

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is driven only by start requests.
        return null;
    }

    /**
     * Each piece of work stops the service with its own start id, so the service stops only after
     * the last started intent is handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The single-thread worker is static, so work from every subclass in the process runs one
        // at a time, in start order.
        worker.execute(() -> {
            try {
                onHandleWork(intent);
            } finally {
                // Placed in finally so that a throwing onHandleWork still releases its start id.
                stopSelf(startId);
            }
        });
        // If the process dies before stopSelf, the system restarts the service and delivers the
        // intent again, so onHandleWork may see the same intent twice.
        return START_REDELIVER_INTENT;
    }
}
