/*
 * Starts App through Phone as from the launcher and checks its three outcomes: an issued card
 * reaches the main menu with the card's balance and points, an unissued card reaches KMGZ00, and a
 * missing SDK package shows KMMZ3G and exits. A further test checks that an SDK bind arriving late
 * is waited for. The @After stops the phone.
 */
package waon.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.autocharge.TelopScreen;
import app.felica.BaseScreen;
import app.felica.ResourceStore;
import stub.Phone;

/** The start from the launcher, through App as Robolectric starts it, to its three outcomes. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void issuedCardReachesMainMenuWithCardBalanceAndPoints() throws Exception {
        phone = new Phone("issued", true).launch(null);
        assertEquals(12345, TelopScreen.instance.balanceAndPoints[0]);
        // 350 is the sum of the card's two point pockets, 100 + 250.
        assertEquals(350, TelopScreen.instance.balanceAndPoints[1]);
        // the first start took the area files from the center
        assertEquals(new String(phone.center.areas[1], 0, 5, StandardCharsets.US_ASCII), ResourceStore.getAreaVersion(App.instance, 1));
    }

    @Test
    public void sdkBoundAfterHalfASecondIsWaitedFor() throws Exception {
        phone = new Phone("issued", true);
        // the SDK's connection arrives through the main looper, which nothing runs for the next second
        shadowOf(RuntimeEnvironment.getApplication()).setBindServiceCallsOnServiceConnectedDirectly(false);
        // setup drives the activity through create, start and resume.
        phone.controller = Robolectric.buildActivity(App.class).setup();
        // The join waits up to one second; the worker still being alive afterwards shows it is
        // waiting for the bind rather than having ended.
        App.workerThread.join(1000);
        phone.settle();
        // After settling, the worker still runs and the menu shows its first tile.
        assertTrue(phone.screen(), App.workerThread.isAlive() && phone.screen().contains("[tile 1]"));
    }

    @Test
    public void unissuedCardReachesRegistrationMenu() throws Exception {
        phone = new Phone("unissued", true).launch(null);
        assertEquals("KMGZ00", BaseScreen.current.screenId);
    }

    @Test
    public void missingSdkPackageShowsItsMessageAndExits() throws Exception {
        phone = new Phone("issued", false).launch(null);
        assertTrue(phone.screen().contains("(KMMZ3G)"));
        // Tapping the dialog's button 1 ends the phone and finishes App.
        phone.tap("#1");
        assertTrue(phone.ended());
        assertTrue(App.instance.isFinishing());
    }
}
