/*
 * Drives back presses through Phone, which launches App and taps and types as a user. The tests
 * check that back closes sub-screens, leaves a dialog without a left label open, moves the task
 * back from the main menu, and finishes the app when pressed before start. The @After stops the
 * phone and asserts that App's worker thread has ended, so a test cannot leave a worker running.
 * The last test calls UnhandledKeyDispatcher directly.
 */
package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.felicanetworks.mfc.Chip;

import java.util.ArrayList;
import java.util.WeakHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.felica.BaseScreen;
import app.input.UnhandledKeyDispatcher;
import stub.Phone;
import waon.app.App;
import waon.app.R;

/** The back key: BaseActivity.onBackPressed through the registered callback to the showing screen. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
    private Phone phone;

    @After
    public void stop() {
        // The worker is captured before stop, so the check looks at the thread this test ran.
        Thread worker = App.workerThread;
        if (phone != null) {
            phone.stop();
        }
        assertFalse("the app's worker still runs after the test", worker != null && worker.isAlive());
    }

    @Test
    public void backClosesSubScreenButNotADialogWithoutLeftLabel() throws Exception {
        phone = new Phone("issued", true).launch(null);
        phone.tap("tile 2").type(3, "pass1234").tap("#1").tap("#7");   // member menu, then its campaign list
        assertEquals("KMGX00", BaseScreen.current.screenId);
        // The first back leaves the campaign list for the member menu KMGZ05.
        phone.back();
        assertEquals("KMGZ05", BaseScreen.current.screenId);
        phone.back();
        // The second back leaves no screen current, yet the task is not moved back.
        assertNull(BaseScreen.current);
        assertFalse(shadowOf(phone.controller.get()).isTaskMovedToBack());
        Chip.busy = true;
        phone.tap("tile 4");                                           // the card cannot be read: OK-only dialog
        String dialog = BaseScreen.current.screenId;
        phone.back();
        // Back leaves the OK-only dialog in place: its id is unchanged.
        assertEquals(dialog, BaseScreen.current.screenId);
    }

    @Test
    public void backBeforeTheAppIsStartedEndsIt() throws Exception {
        phone = new Phone("issued", true);
        App app = Robolectric.buildActivity(App.class).create().get();   // its back callback waits for onStart
        app.onBackPressed();
        // Back before start finishes the activity.
        assertTrue(app.isFinishing());
    }

    @Test
    public void backOnMainMenuMovesTaskBackWithoutEnding() throws Exception {
        phone = new Phone("issued", true).launch(null);
        phone.back();
        // On the main menu, back moves the task back but neither finishes the activity nor ends
        // the phone.
        assertTrue(shadowOf(phone.controller.get()).isTaskMovedToBack());
        assertFalse(phone.controller.get().isFinishing());
        assertFalse(phone.ended());
    }

    @Test
    public void anUnhandledKeyGoesToTheViewWhoseListenerTakesIt() {
        LinearLayout group = new LinearLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        group.addView(child);
        ArrayList<View.OnUnhandledKeyEventListener> listeners = new ArrayList<>();
        // The listener list is stored under the view tag and consumes only the back key.
        listeners.add((view, event) -> event.getKeyCode() == KeyEvent.KEYCODE_BACK);
        child.setTag(R.id.tag_unhandled_key_listeners, listeners);
        UnhandledKeyDispatcher dispatcher = new UnhandledKeyDispatcher();
        // Both views are registered in listenerMap.
        dispatcher.listenerMap = new WeakHashMap();
        dispatcher.listenerMap.put(group, true);
        dispatcher.listenerMap.put(child, true);
        assertSame(child, dispatcher.findUnhandledKeyView(group, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // No listener consumes the menu key, so no view is found.
        assertNull(dispatcher.findUnhandledKeyView(group, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    }
}
