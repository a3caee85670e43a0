/*
 * Robolectric tests of the charge menu. start takes the stub center's first member, and menu logs
 * in with the password at tile 1. Each flow is then checked by the screen shown and by the values
 * left in TelopScreen, at the center or on the card. They cover a credit charge, the order of the
 * amount checks, card registration with the SMS code, the auto charge setting, points turned into
 * balance, and web money taken onto the card.
 */
package app.autocharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.felica.BaseScreen;
import stub.CenterServer;
import stub.Phone;

/** The charge menu (main menu tile 1) and its flows, as the user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest {
    private Phone phone;
    private CenterServer.Member member;

    @After
    public void stop() {
        phone.stop();
    }

    /** A phone with the issued card, its member at the center. */
    private void start() throws Exception {
        phone = new Phone("issued", true);
        // The tests treat this first member as the owner of the issued card and check its balance,
        // codes and registered credit card.
        member = phone.center.members.values().iterator().next();
    }

    /** The app started and logged in at the charge menu. */
    private Phone menu() {
        // Tile 1 asks for the login first: field 3 takes the password and #1 submits it.
        return phone.launch(null).tap("tile 1").type(3, "pass1234").tap("#1");
    }

    private void assertShows(String screenId) {
        // Compares against the id of the screen now on top, which is kept in the static
        // BaseScreen.current.
        assertEquals(screenId, BaseScreen.current.screenId);
    }

    @Test
    public void creditChargeRaisesTheCardBalance() throws Exception {
        start();
        // The amount field counts in thousands, so "1" charges 1,000, and two taps of #1 confirm
        // it.
        menu().tap("#1").type(3, "1").tap("#1").tap("#1");
        assertShows("DialogKMG202");
        phone.tap("#0");
        // 12,345 plus 1,000 gives 13,345, and the card header and the center record must agree on
        // it.
        assertEquals(13345, TelopScreen.instance.balanceAndPoints[0]);
        assertEquals(13345, member.balance);
    }

    @Test
    public void chargeAmountsAreCheckedInOrder() throws Exception {
        start();
        menu().tap("#1");
        // per-charge limit 19,000; balance 12,345 under the 20,000 limit leaves room for 7,000
        String[][] cases = {{"", "KMMZ1D"}, {"1a", "KMMZ1G"}, {"01", "KMMZ4B"}, {"0", "KMMZ1F"}, {"20", "KMMZ1J"},
                {"8", "KMMZ1I"}};
        for (String[] c : cases) {
            assertTrue(c[1], phone.type(3, c[0]).tap("#1").screen().contains("(" + c[1] + ")"));
            // #1 closes the message and leaves the entry screen open for the next case.
            phone.tap("#1");
        }
        // 7 thousand fits under the 7,655 left between 12,345 and the 20,000 limit, so it passes
        // to confirmation KMG201.
        phone.type(3, "7").tap("#1");
        assertShows("KMG201");
        assertTrue(phone.screen().contains("7,000"));
    }

    @Test
    public void creditCardIsRegisteredThroughTheSmsCode() throws Exception {
        start();
        menu().tap("#5").tap("#1").tap("#1");
        // The card number goes in field 2 and the other card details in fields 3 and 5.
        phone.type(2, "4980111122223333").type(3, "12").type(5, "123").tap("#1");
        assertShows("KMG531");
        // The code the center sent for this card is read from sentCodes and typed back to confirm
        // the registration.
        phone.tap("#1").type(2, phone.center.sentCodes.get(member.cardNumber)).tap("#1");
        assertShows("KMG503");
        phone.tap("#1").tap("#1");
        assertShows("DialogKMG506");
        // The center now keeps the registered number under the member's card number.
        assertEquals("4980111122223333", phone.center.credits.get(member.cardNumber).number);
    }

    @Test
    public void autoChargeSwitchedOnShowsAsOn() throws Exception {
        start();
        // choose picks options by their label: switch on, a 5,000 threshold and a 10,000 charge
        // amount.
        menu().tap("#6").tap("#2").choose(2, "する").choose(3, "5,000円").choose(5, "10,000円").tap("#1").tap("#1");
        assertShows("DialogKMG602");
        // Going back through the main menu and in again makes the settings summary show the saved
        // values.
        phone.tap("#0").tap("tile 1").tap("#6");
        assertTrue(phone.screen().contains("5,000円未満で10,000円"));
        // the card now holds the setting, so the settings screen starts at "on"
        assertTrue(phone.tap("#2").screen().contains("<2> する"));
    }

    @Test
    public void pointsBecomeEmoney() throws Exception {
        start();
        // 100 points are turned into 100 of balance.
        menu().tap("#2").type(3, "100").tap("#1").tap("#1");
        assertShows("DialogKMGA02");
        phone.tap("#0");
        // 12,345 plus 100 gives 12,445, and the card's 350 points drop by 100 to 250.
        assertEquals(12445, TelopScreen.instance.balanceAndPoints[0]);
        assertEquals(250, TelopScreen.instance.balanceAndPoints[1]);
    }

    @Test
    public void webMoneyIsListedByPageAndTakenOntoTheCard() throws Exception {
        start();
        // The first list page shows one item, and the referral item appears only after #1 moves to
        // the next page.
        menu().tap("#3").tap("#3");
        assertTrue(phone.screen().contains("ポイントサイト交換") && !phone.screen().contains("友だち紹介特典"));
        assertTrue(phone.tap("#1").screen().contains("友だち紹介特典"));
        // Back at the menu, #3 and then #1 twice take the center's pending value onto the card.
        phone.tap("#0").tap("tile 1").tap("#3").tap("#1").tap("#1");
        assertShows("DialogKMGW01");
        phone.tap("#0");
        // The balance rises from 12,345 by 2,250 to 14,595, and the member's pendingValue is
        // emptied.
        assertEquals(14595, TelopScreen.instance.balanceAndPoints[0]);
        assertEquals(0, member.pendingValue);
    }
}
