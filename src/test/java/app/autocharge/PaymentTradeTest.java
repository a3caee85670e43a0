/*
 * Robolectric tests of payment started from a link. The stub center opens a pending trade, and the
 * app launches with its code in a trade link. The confirmation shows the balance before and after,
 * and logging in then runs the payment or the cancel. A code that is not 25 alphanumerics is
 * dropped at launch, and no screen opens.
 */
package app.autocharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.felica.BaseScreen;
import stub.Phone;
import waon.app.App;

/** Payment from the browser: the trade_auth_code link, the center's inquiry, then the payment or cancel. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTradeTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** Opens the shop's link for a new pending trade, confirms it and logs in. */
    private String confirm(boolean cancel) throws Exception {
        phone = new Phone("issued", true);
        // openTrade returns the trade's code; 500 is the amount and A0001 the text shown for the
        // shop.
        phone.launch("waon.app://trade?trade_auth_code=" + phone.center.openTrade(cancel, 500, "A0001"));
        String shown = phone.screen();
        // The screen text is taken before login; the login after #1 runs the trade.
        phone.tap("#1").type(3, "pass1234").tap("#1");
        return shown;
    }

    @Test
    public void paymentLowersBalance() throws Exception {
        String shown = confirm(false);
        // 12,345 minus 500 gives 11,845.
        assertTrue(shown, shown.contains("A0001\n現在のWAON残高\n12,345円\n購入金額\n500円\n支払後WAON残高\n11,845円"));
        assertEquals("KNG002", BaseScreen.current.screenId);
        phone.tap("#0");
        assertEquals(11845, TelopScreen.instance.balanceAndPoints[0]);
        // The center no longer holds the trade once it is paid.
        assertTrue(phone.center.pendingTrades.isEmpty());
    }

    @Test
    public void cancelGivesAmountBack() throws Exception {
        String shown = confirm(true);
        // A cancel gives the 500 back: 12,345 plus 500 is 12,845.
        assertTrue(shown, shown.contains("取消金額\n500円\n取消後WAON残高\n12,845円"));
        assertEquals("KNG102", BaseScreen.current.screenId);
        phone.tap("#0");
        assertEquals(12845, TelopScreen.instance.balanceAndPoints[0]);
    }

    @Test
    public void codeNotOf25AlphanumericsIsDropped() throws Exception {
        // The code is 25 characters long, but the hyphen makes it fail, so no auth code is kept
        // and the balance stays 12,345.
        phone = new Phone("issued", true).launch("waon.app://trade?trade_auth_code=ABCDE-12345ABCDE12345ABCD");
        assertNull(App.authCode);
        assertEquals(12345, TelopScreen.instance.balanceAndPoints[0]);
        assertNull(BaseScreen.current);
    }
}
