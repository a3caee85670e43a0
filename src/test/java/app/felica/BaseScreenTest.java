/*
 * Tests BaseScreen's blocking show() under Robolectric. A worker thread started by onWorker builds
 * and shows screens and parks inside show(). Meanwhile the test, on the main thread, runs the main
 * looper with idleUntil and clicks views as a user would. setUp gives each test a fresh App
 * activity, root layout, reset state and resource files before calling BaseScreen.prepare. result
 * waits for a FutureTask by idling the looper instead of blocking in get, so work the worker posts
 * to the main thread can still run.
 */
package app.felica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import waon.app.App;

/** Screens built and shown on a worker thread while the test, on the main thread, plays the user. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {
    /**
     * The latest thread started by onWorker; idleUntilShowing reads its state, so a test must
     * start its worker before waiting for the screen.
     */
    private Thread worker;

    @Before
    public void setUp() {
        App app = Robolectric.buildActivity(App.class).get();
        // These statics are replaced for every test, so no earlier test's screen or layout can be
        // seen through them.
        App.instance = app;
        App.rootLayout = new FrameLayout(app);
        App.resetState();
        ResourceStore.resetDefinitionVersion(app);
        // Resource files 1 to 6 are reset, the same numbers ResourceStoreTest checks as image area
        // files.
        for (int f = 1; f <= 6; f++) {
            ResourceStore.resetFile(app, f);
        }
        BaseScreen.prepare();
    }

    /** Starts body on a worker thread. */
    private <T> FutureTask<T> onWorker(Callable<T> body) {
        // FutureTask keeps the body's return value or exception, so task.get rethrows a worker
        // failure on the test thread as an ExecutionException.
        FutureTask<T> task = new FutureTask<>(body);
        worker = new Thread(task);
        worker.start();
        return task;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    private static void idleUntil(BooleanSupplier done) throws Exception {
        // System.nanoTime is used because it is monotonic; the deadline is 10 s from now.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean()) {
            // Asserting inside the loop turns a hang into a "timed out" failure instead of a
            // blocked test.
            assertTrue("timed out", System.nanoTime() < end);
            // idle() runs everything queued on the paused main looper; yield gives the worker a
            // chance to run between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // One more idle after the condition holds drains anything queued by the step that made it
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the worker blocks in screen.show() with the screen drawn. */
    private void idleUntilShowing(BaseScreen[] screen) throws Exception {
        // Checking only BaseScreen.current could pass before the drawing is posted. The test also
        // requires the worker to be parked (WAITING) and the root layout to hold exactly this
        // screen's root view.
        idleUntil(() -> screen[0] != null && BaseScreen.current == screen[0] && worker.getState() == Thread.State.WAITING
                && App.rootLayout.getChildCount() == 1 && App.rootLayout.getChildAt(0) == screen[0].root);
    }

    private static <T> T result(FutureTask<T> task) throws Exception {
        idleUntil(task::isDone);
        // The task is done by now, so get with a zero timeout returns at once or rethrows the
        // body's exception.
        return task.get(0, TimeUnit.SECONDS);
    }

    @Test
    public void dialogBlocksTheWorkerUntilItsButtonIsClicked() throws Exception {
        // A one-element array lets the worker lambda assign the dialog and the test thread read
        // it.
        MessageDialog[] dialog = new MessageDialog[1];
        FutureTask<Boolean> shown = onWorker(() -> {
            dialog[0] = new MessageDialog(10, ResourceStore.getLabel("MSG_KMMZ2T"));
            dialog[0].show();
            return true;
        });
        idleUntilShowing(dialog);
        // Still not done while the dialog is drawn: show() is holding the worker.
        assertFalse(shown.isDone());
        ((View) dialog[0].viewsById.get(1)).performClick();
        assertTrue(result(shown));
        // Once the dialog closes, no screen is current.
        assertEquals(null, BaseScreen.current);
    }

    @Test
    public void yesNoDialogReturnsTheChoice() throws Exception {
        // Choice 1 and choice 2 each get a fresh worker and holder array, so the two rounds share
        // no state.
        for (int choice = 1; choice <= 2; choice++) {
            BaseScreen[] dialog = new BaseScreen[1];
            FutureTask<Boolean> asked = onWorker(() -> WaonTransaction.askUserConfirm("MSG_KMMZ2S"));
            // askUserConfirm builds its own dialog, so the test catches it from
            // BaseScreen.current; the assignment inside the condition stores it for the click.
            idleUntil(() -> (dialog[0] = BaseScreen.current) instanceof MessageDialog);
            idleUntilShowing(dialog);
            ((View) dialog[0].viewsById.get(choice)).performClick();
            // Button 1 answers true and button 2 answers false.
            assertEquals(choice == 1, result(asked));
        }
    }

    @Test
    public void backClosesThroughTheSoftKeyLabel() throws Exception {
        // "戻る" closes only this screen.
        BaseScreen[] screen = new BaseScreen[1];
        FutureTask<Boolean> back = onWorker(() -> {
            screen[0] = new BaseScreen("T");
            screen[0].setSoftKeys("\u623b\u308b", "");
            screen[0].show();
            // exitRequested is read after show() returns, so it shows what the back press decided.
            return BaseScreen.exitRequested;
        });
        idleUntilShowing(screen);
        screen[0].onBack();
        // With the left label set, back closes this screen without asking the app to exit.
        assertFalse(result(back));

        // A completion dialog's "ﾒﾆｭｰ" returns to the top: the screen that opened it closes too.
        BaseScreen[] dialog = new BaseScreen[1];
        FutureTask<Boolean> home = onWorker(() -> {
            // The opener is built before the dialog but shown only after the dialog closes.
            BaseScreen opener = new BaseScreen("T");
            dialog[0] = new MessageDialog(100, "KMG202");
            dialog[0].show();
            opener.show();
            return BaseScreen.exitRequested;
        });
        idleUntilShowing(dialog);
        dialog[0].onBack();
        // result(home) completes only if opener.show() also returns without waiting, so the flag
        // closes it at once.
        assertTrue(result(home));
    }

    @Test
    public void contentCallsFromTheWorkerReturnHeightsOfBuiltViews() throws Exception {
        BaseScreen[] screen = new BaseScreen[1];
        FutureTask<int[]> built = onWorker(() -> {
            BaseScreen s = screen[0] = new BaseScreen("T");
            // Each draw call returns the height it used; the second text starts at y = one, below
            // the first.
            int one = s.drawText(0, "a", 0, 0);
            int two = s.drawText(0, "a\nb", 0, one);
            // Input field id 3 is prefilled with "12" and placed below both texts.
            int field = s.addInputField(3, "12", 0, 1, 0, one + two, 100, 5);
            // The button id 1 sits at half the content width, 25 below the field.
            int button = s.addButton(1, "KDFCZ0", s.getContentWidth() / 2, one + two + field + 25);
            String typed = s.getInputText(3);
            s.clearInput(3);
            // typed is parsed to 12, and the length after clearInput should be 0.
            return new int[] {one, two, field, button, Integer.parseInt(typed), s.getInputText(3).length()};
        });
        int[] h = result(built);
        // Two lines must be at least twice one line less one, which allows for rounding of line
        // heights.
        assertTrue(h[0] > 0 && h[1] >= 2 * h[0] - 1 && h[2] > 0 && h[3] > 0);
        assertEquals(12, h[4]);
        assertEquals(0, h[5]);
        // Each item went into its own row of the body, the button 25 below the field.
        Button button = (Button) screen[0].viewsById.get(1);
        assertEquals(ResourceStore.getShiftJisText(App.instance, "KDFCZ0"), button.getText().toString());
        // Four rows are expected: two texts, the field and the button, so index 3 is the button's
        // row.
        assertEquals(4, screen[0].rows.size());
        assertSame(screen[0].body, screen[0].rows.get(3).getParent());
        View row = screen[0].rows.get(3);
        // The 25 offset is scaled by density and rounded; at density 1.5 that is 37.5, which
        // becomes 38.
        assertEquals(Math.round(25 * screen[0].metrics.density), ((android.widget.LinearLayout.LayoutParams) row.getLayoutParams()).topMargin);
    }
}
