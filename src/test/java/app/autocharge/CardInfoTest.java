/*
 * Robolectric tests that drive the app through the stub Phone and check the card screens by their
 * text. They cover the phone chip's points and history, the center's history pages, a second card
 * read with hold, the error codes for NFC switched off and for another owner's card, and a link
 * that fires a view intent. Every test assigns a new Phone, and stop releases it afterwards.
 */
package app.autocharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import com.felicanetworks.mfc.Chip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Phone;

/** Card info and history: the phone's card, the center's pages, a plastic card held to the phone, the links. */
@RunWith(RobolectricTestRunner.class)
public class CardInfoTest {
    Phone phone;

    @After
    public void stop() {
        // Runs after every test, so each test must assign phone first or this line throws
        // NullPointerException.
        phone.stop();
    }

    /** The main menu's card tile, logged in: the card menu KMGZ12. */
    private Phone cardMenu(String nfc) throws Exception {
        // nfc sets the reader state the phone reports; these tests pass "on", "off" and "absent".
        phone = new Phone("issued", true).nfc(nfc);
        // Tile 4 asks for the login first: field 3 takes the password and #1 submits it.
        return phone.launch(null).tap("tile 4").type(3, "pass1234").tap("#1");
    }

    @Test
    public void phoneCardShowsPointsAndHistoryWithTradeLabels() throws Exception {
        // From the card menu this makes a charge through tile 1, where field 3 counts in thousands
        // so "2" means 2,000, and then returns to the card's history, so the newest record is that
        // charge.
        String screen = cardMenu("on").tap("#0").tap("tile 1").tap("#1").type(3, "2").tap("#1").tap("#1").tap("#0")
                .tap("tile 4").tap("#1").screen();
        // The charge just made carries the current date, so the expected text is built from today
        // in the screen's yyyy/MM/dd form; the time is matched only by pattern.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        // (?s) lets .* span line breaks; the new charge must come before the example card's own
        // 5,000 record.
        assertTrue(screen, screen.contains("350ﾎﾟｲﾝﾄ") && screen.matches("(?s).*利用履歴\n" + today
                + " \\d\\d:\\d\\d\nチャージ\n￥2,000\n2024/04/02 10:30\nチャージ\n￥5,000\n.*"));
    }

    @Test
    public void phoneHistoryListsRecordsAfterAnEmptySlot() throws Exception {
        phone = new Phone("issued", true);
        byte[] card = Chip.example();
        card[Chip.offset(0x680B, 6) + 3] = (byte) 0x80;   // history pointer 2: slot 0 empty, the one record in slot 1
        Chip.issue(card);
        // No charge is made here, so the list can hold only the example card's one record, read
        // from slot 1.
        String screen = phone.launch(null).tap("tile 4").type(3, "pass1234").tap("#1").tap("#1").screen();
        assertTrue(screen, screen.contains("利用履歴\n2024/04/02 10:30\nチャージ\n￥5,000\n"));
    }

    @Test
    public void centerHistoryPagesNewestFirst() throws Exception {
        // #2 opens the center's history; its first page holds the newest record, a negative amount
        // and the next-page link.
        String first = cardMenu("on").tap("#2").screen();
        assertTrue(first, first.contains("2024/04/02\nチャージ\n￥5,000") && first.contains("-￥356") && first.contains("次のページ"));
        String second = phone.tap("#1").screen();
        assertTrue(second, second.contains("2024/03/15\nチャージ\n￥10,000") && second.contains("前のページ"));
        // The last page has no next link and repeats nothing from the first page.
        assertFalse(second, second.contains("次のページ") || second.contains("2024/04/02"));
    }

    @Test
    public void plasticCardOverNfcShowsItsBalanceAndHistory() throws Exception {
        // hold presents the card named "issued" to the reader, and its balance and history are
        // read from it.
        String screen = cardMenu("on").tap("#3").tap("#1").hold("issued").screen();
        assertTrue(screen, screen.contains("3,210WAON") && screen.contains("2024/05/10 12:34\n支払\n-￥480")
                && screen.contains("ポイントチャージ\n￥100"));
        phone.tap("#0");
    }

    @Test
    public void plasticCardOfAnotherOwnerThroughSdkIsRefused() throws Exception {
        String screen = cardMenu("absent").tap("#3").tap("#1").hold("owner02").screen();
        // With the reader absent the app reads the card through the SDK path, and a card owned by
        // someone else ends in message KMMZ73.
        assertTrue(screen, screen.contains("(KMMZ73)"));
    }

    @Test
    public void nfcSwitchedOffShowsItsMessage() throws Exception {
        String screen = cardMenu("off").tap("#3").tap("#1").screen();
        assertTrue(screen, screen.contains("(KMMZ3U)"));
    }

    @Test
    public void linkOpensBrowser() throws Exception {
        phone = new Phone("issued", true);
        phone.launch(null).tap("tile 5").tap("#6");
        // Robolectric records started activities instead of running them, so the link's intent is
        // read from the application's shadow.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:18080/web/faq", opened.getDataString());
    }
}
