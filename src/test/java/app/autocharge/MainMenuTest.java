/*
 * Robolectric tests of the main menu header and telop: the balance drawn as digit images, the
 * feed's titles filtered for this card, an empty telop when the feed cannot be fetched or holds an
 * incomplete item, and a header redrawn from the card after a sub-flow.
 */
package app.autocharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.felicanetworks.mfc.Chip;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.felica.BaseScreen;
import stub.CenterServer.Campaign;
import stub.Phone;

/** The main menu: the card's values in the header, the feed's titles in the telop, the tiles. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    private static String telop() {
        // Reads the telop text directly from the static TelopScreen instance.
        return TelopScreen.instance.telopText.getText().toString();
    }

    @Test
    public void headerShowsCardValuesTelopTheFeedAndATileOpensItsScreen() throws Exception {
        phone = new Phone("issued", true);
        // Adds a campaign for a different card kind, which the telop has to leave out.
        phone.center.campaigns.add(new Campaign("jmb", "マイル2倍", "提携先の会員向け", "http://127.0.0.1:18080/", new Date()));
        phone.launch(null);
        TelopScreen menu = TelopScreen.instance;
        assertEquals(7, menu.balanceRow.getChildCount());              // the digit images of \12,345
        assertEquals("ポイント2倍キャンペーン", telop());             // the partner card's item is not for this card
        phone.tap("tile 5");
        assertEquals("KMGZ10", BaseScreen.current.screenId);
        // The balance is written straight onto the card while a sub-screen is open, so the next
        // asserts show whether going back redraws the header from the card.
        byte[] card = Chip.image();
        Chip.setBalance(card, 2000);
        Chip.issue(card);
        phone.back();
        // Going back from the first sub-screen leaves no screen on top.
        assertNull(BaseScreen.current);
        assertEquals(2000, menu.balanceAndPoints[0]);                  // redrawn from the card after the sub-flow
        // Drawing 2,000 takes one digit image fewer than 12,345.
        assertEquals(6, menu.balanceRow.getChildCount());
    }

    @Test
    public void unreachableFeedLeavesTelopEmpty() throws Exception {
        phone = new Phone("issued", true);
        // Points the feed address in the center's definitions at none.xml, so the feed cannot be
        // fetched.
        phone.center.definitions = phone.center.definitions.replace("/feed.xml", "/none.xml");
        phone.launch(null);
        assertEquals("", telop());
    }

    @Test
    public void feedWithIncompleteItemIsNotShown() throws Exception {
        phone = new Phone("issued", true);
        // A null description leaves the item incomplete, and the whole feed goes unshown, so even
        // the usual campaign title is missing.
        phone.center.campaigns.add(new Campaign("common", "説明のない項目", null, "http://127.0.0.1:18080/", new Date()));
        phone.launch(null);
        assertEquals("", telop());
    }
}
