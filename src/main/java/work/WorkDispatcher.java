package work;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a WorkQueueService with each enqueued intent; all work of one service shares one job id.
 */
public final class WorkDispatcher {

    public final Context context;

    public final ComponentName component;

    public boolean hasJobId;

    public int jobId;

    public WorkDispatcher(Context context, ComponentName component) {
        // Keeps the application context, so a dispatcher made from an activity does not hold on to
        // that activity.
        this.context = context.getApplicationContext();
        this.component = component;
    }

    /**
     * The first id is kept and later calls must match it. For example, 5 then 5 passes, but 5 then
     * 7 throws.
     */
    public void checkJobId(int id) {
        if (!hasJobId) {
            hasJobId = true;
            jobId = id;
        } else if (jobId != id) {
            throw new IllegalArgumentException("Given job ID " + id + " is different than previous " + jobId);
        }
    }

    /**
     * The intent is copied and sent to the service, whatever component it named.
     */
    public void enqueue(Intent work) {
        // Copying leaves the caller's intent with its own component unchanged.
        Intent intent = new Intent(work);
        intent.setComponent(component);
        context.startService(intent);
    }
}
