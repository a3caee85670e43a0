/*
 * Robolectric tests of the points menu. open logs in on the example card, whose chip holds 350
 * points and whose center account holds 1,200. The tests receive center points onto the card, page
 * the award list, deposit card points to the center, show the point text, and run each amount
 * check in turn.
 */
package app.autocharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.felicanetworks.mfc.Chip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.felica.BaseScreen;
import stub.CenterServer;
import stub.Phone;

/** The points menu (main menu tile 3): receiving the center's points, their list, deposits, the point text. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** Logs in on the points menu (KMGZ07) of the example card: 350 points on it, 1,200 at the center. */
    private CenterServer.Member open() throws Exception {
        phone = new Phone("issued", true).launch(null);
        phone.tap("tile 3").type(3, "pass1234").tap("#1");
        // The example card's number, under which the center keeps this member.
        return phone.center.members.get("6900000012345678");
    }

    private void refused(String input, String code) {
        // Field 2 takes the amount and #1 submits; the message must carry the code in brackets,
        // and the second #1 closes it.
        phone.type(2, input).tap("#1");
        assertTrue(input, phone.screen().contains("(" + code + ")"));
        phone.tap("#1");
    }

    @Test
    public void receivingAnAmountMovesItFromTheCenterOntoTheCard() throws Exception {
        CenterServer.Member member = open();
        // Receiving counts in hundreds, so "5" asks for 500: the card's 350 plus 500 shows 850.
        phone.tap("#1").tap("#2").type(2, "5").tap("#1");
        assertTrue(phone.screen().contains("850ﾎﾟｲﾝﾄ"));
        phone.tap("#1");
        assertEquals("DialogKMG802", BaseScreen.current.screenId);
        phone.tap("#0");
        // The first kind held 100 of the 350, with 250 in the second, so 500 more makes 600.
        assertEquals(600, Chip.points(Chip.image(), 0));
        assertEquals(850, TelopScreen.instance.balanceAndPoints[1]);
        // The center's 1,200 less 500 leaves 700, which TelopScreen keeps as text.
        assertEquals("700", TelopScreen.centerPoints);
        assertEquals(700, CenterServer.centerPoints(member));
    }

    @Test
    public void awardListPagesByNextFlag() throws Exception {
        open();
        phone.tap("#1").tap("#3");
        assertTrue(phone.screen().contains("お買い物ボーナス"));
        // tap also takes a label, here the next-page and previous-page links.
        phone.tap("次のページ");
        String second = phone.screen();
        assertTrue(second.contains("提携カードのご利用") && !second.contains("次のページ"));
        phone.tap("前のページ");
        assertTrue(phone.screen().contains("お買い物ボーナス"));
        phone.tap("#0");
        // #0 from the list closes the flow and leaves no screen on top.
        assertEquals(null, BaseScreen.current);
    }

    @Test
    public void depositLowersTheCardAndRaisesTheCenter() throws Exception {
        CenterServer.Member member = open();
        phone.tap("#2").tap("#1");
        assertTrue(phone.screen().contains("8,000ﾎﾟｲﾝﾄです。"));
        phone.type(2, "300").tap("#1");
        // Depositing 300 of the 350 leaves 50.
        assertTrue(phone.screen().contains("50ﾎﾟｲﾝﾄ"));
        phone.tap("#1");
        assertEquals("KMGP12", BaseScreen.current.screenId);
        assertEquals(50, Chip.points(Chip.image(), 0) + Chip.points(Chip.image(), 1));
        // depositedPoints reaches 2,300 after 300 more, so the member had 2,000 deposited before.
        assertEquals(2300, member.depositedPoints);
        phone.tap("#0");
        assertEquals(50, TelopScreen.instance.balanceAndPoints[1]);
    }

    @Test
    public void pointTextShowsTheCentersPage() throws Exception {
        open();
        // The page is replaced before it is opened, so the screen must show what the center serves
        // now.
        phone.center.pages.put("point.txt", "ポイントは1年間有効です。");
        phone.tap("#2").tap("#2");
        assertEquals("KMGP20", BaseScreen.current.screenId);
        assertTrue(phone.screen().contains("ポイントは1年間有効です。"));
    }

    /** Receiving (KMG803, in hundreds) and depositing (KMGP10) refuse each bad amount with its message. */
    @Test
    public void amountChecksRefuseWithTheirMessages() throws Exception {
        open();
        phone.tap("#1").tap("#2");
        refused("", "KMMZ1K");
        refused("1a", "KMMZ1N");
        refused("05", "KMMZ4B");
        refused("0", "KMMZ1M");
        // "999" also exceeds the center's 1,200 but gets KMMZ1R, so that check runs before the one
        // on the center's amount.
        refused("999", "KMMZ1R");
        // 13 hundreds is 1,300, more than the 1,200 at the center.
        refused("13", "KMMZ1O");
        // Backing out twice and then #2 and #1 opens the deposit entry.
        phone.tap("#0").tap("#0").tap("#2").tap("#1");
        refused("", "KMMZ50");
        refused("01", "KMMZ4B");
        refused("10100", "KMMZ55");
        // 9,000 is above the 8,000 named on the deposit screen.
        refused("9000", "KMMZ52");
        refused("150", "KMMZ53");
        // 400 is more than the 350 on the card.
        refused("400", "KMMZ54");
        // Each refusal leaves the deposit entry open.
        assertEquals("KMGP10", BaseScreen.current.screenId);
    }
}
