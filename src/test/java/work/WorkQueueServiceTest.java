package work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkQueueServiceTest {

    public static class RecordingService extends WorkQueueService {
        static final CountDownLatch handled = new CountDownLatch(1);
        static volatile Intent intent;
        static volatile Thread thread;

        @Override
        public void onHandleWork(Intent work) {
            intent = work;
            thread = Thread.currentThread();
            handled.countDown();
        }
    }

    @Test
    public void enqueuedIntentReachesOnHandleWorkInBackground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(app, RecordingService.class);
        Intent work = new Intent("work.TEST").setComponent(new ComponentName(app, "waon.app.WidgetApp"));
        synchronized (WorkQueueService.lock) {
            WorkDispatcher dispatcher = WorkQueueService.getWorkDispatcher(app, service, true, 1000);
            dispatcher.checkJobId(1000);
            dispatcher.enqueue(work);
        }

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service, started.getComponent());
        Robolectric.buildService(RecordingService.class, started).create().startCommand(0, 1);

        assertTrue(RecordingService.handled.await(10, TimeUnit.SECONDS));
        assertEquals("work.TEST", RecordingService.intent.getAction());
        assertNotSame(Looper.getMainLooper().getThread(), RecordingService.thread);
    }
}
