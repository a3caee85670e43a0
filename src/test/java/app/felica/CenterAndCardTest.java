/*
 * Exercises FelicaCard reads, WaonTransaction requests, the redirect path, feed parsing and the
 * widget notice check against the Chip image and a CenterServer started for each test. setUp loads
 * resource files 0 and 7 from assets and issues the example card with the chip not busy. It then
 * activates FelicaCard, expecting 0, and starts the server; tearDown stops it. Server member data
 * is keyed by the example card number, so a test changes what the center answers by editing that
 * member before a request.
 */
package app.felica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.CenterClient;

import com.felicanetworks.mfc.Chip;
import com.felicanetworks.mfc.FSC;
import com.felicanetworks.mfc.Felica;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.CenterServer;
import waon.app.App;
import waon.app.WidgetApp;

/** The app's card reads, center posts, FSC redirect and widget check against the stand-in chip and center. */
@RunWith(RobolectricTestRunner.class)
public class CenterAndCardTest {
    private App app;
    private CenterServer center;

    @Before
    public void setUp() throws Exception {
        app = Robolectric.buildActivity(App.class).get();
        App.instance = app;
        App.resetState();
        ResourceStore.writeFile(app, 0, ResourceStore.readAsset(app, ResourceStore.fileNameOf(0)));
        ResourceStore.writeFile(app, 7, ResourceStore.readAsset(app, ResourceStore.fileNameOf(7)));
        Chip.issue(Chip.example());
        Chip.busy = false;
        App.felica = new Felica();
        App.fsc = new FSC();
        // The counter is zeroed before activate, so the first test can expect exactly one user.
        FelicaCard.activeUsers = 0;
        assertEquals(0, FelicaCard.activate(app));
        center = CenterServer.start();
    }

    @After
    public void tearDown() {
        center.stop();
    }

    private CenterServer.Member member() {
        // The key is the card number the example chip image reads as.
        return center.members.get("6900000012345678");
    }

    @Test
    public void cardReadsGiveIssuedValuesUnissuedPathAndBusyFailure() {
        assertEquals(1, FelicaCard.activeUsers);
        // Status 0 on the issued card also fills the statics checked below: number, balance and
        // the two record values.
        assertEquals(0, FelicaCard.checkCardStatus(false));
        assertEquals("6900000012345678", FelicaCard.cardNumber);
        assertEquals(12345, FelicaCard.balance);
        assertEquals(100, FelicaCard.recordTenValueA);
        assertEquals(250, FelicaCard.recordTenValueB);

        Chip.clear();
        // On a cleared chip the status is 8002, the number reads as sixteen zeros, and all blocks
        // joined equal Chip.SIZE zero bytes.
        assertEquals(8002, FelicaCard.checkCardStatus(false));
        assertEquals("0000000000000000", FelicaCard.cardNumber);
        assertArrayEquals(new byte[Chip.SIZE], InputValidator.concatAll(FelicaCard.readAllBlocks()));

        Chip.issue(Chip.example());
        // A busy chip gives 8001 instead of reading.
        Chip.busy = true;
        assertEquals(8001, FelicaCard.checkCardStatus(false));
    }

    @Test
    public void loginRunsAuthExchangeAndWrongPasswordShowsServerMessage() {
        ScreenState state = new ScreenState();
        state.enabled = false;
        RequestContext ctx = new RequestContext();
        assertTrue(WaonTransaction.prepareSession(state, ctx));
        // The definition and six image versions are sent as 30000, the version ResourceStoreTest
        // reads from the shipped definition file.
        state.put("ini_ver", "30000");
        for (int n = 1; n <= 6; n++) {
            state.put("image_ver" + n, "30000");
        }
        // The password goes out as its SHA-1 hex digest, not as typed.
        state.put("pwd", InputValidator.sha1Hex("pass1234"));
        assertTrue(WaonTransaction.sendRequest("23110", state.values, false, ctx));
        // The saved user_inf value must parse as cookies and yield a non-empty CLIENT_AUTH_STR.
        assertTrue(LoginScreen.parseCookies((String) WaonTransaction.savedResponse.get("user_inf")));
        assertFalse(LoginScreen.getParam("CLIENT_AUTH_STR").isEmpty());

        state.put("pwd", InputValidator.sha1Hex("wrong"));
        // With the wrong digest the request fails and errorMessage carries the server's text with
        // its code.
        assertFalse(WaonTransaction.sendRequest("23110", state.values, false, ctx));
        assertEquals("パスワードが正しくありません。(KZMZ21)", WaonTransaction.errorMessage);
    }

    @Test
    public void lockStepSessionWritesCenterValuesIntoCard() {
        // The center's balance for this member is set first, so a value read back from the chip
        // can only have come from the session.
        member().balance = 20000;
        PayloadHolder payload = new PayloadHolder();
        ScreenState state = new ScreenState();
        state.enabled = false;
        assertTrue(WaonTransaction.prepareSession(state, payload.request));

        // sendLockId is expected to return 2 and to write the center's 20000 into the chip image,
        // which a fresh status read then reports.
        assertEquals(2, WaonTransaction.sendLockId("06110", payload));
        assertTrue(payload.items.success);
        assertEquals(20000, Chip.balance(Chip.image()));
        assertEquals(0, FelicaCard.checkCardStatus(false));
        assertEquals(20000, FelicaCard.balance);
    }

    @Test
    public void redirectWithoutFscFailsAtOnceWithMessage() {
        // With no FSC object the redirect must fail without any round trip.
        App.fsc = null;
        WaonTransaction.response = new Hashtable();
        // surl is URL-encoded, as the response stores it.
        WaonTransaction.response.put("surl", "http%3A%2F%2F127.0.0.1%3A18080%2Ffsc%2F1");
        IcCardResult items = new IcCardResult();

        assertFalse(WaonTransaction.runRedirectRequest(items));
        assertTrue(items.done);
        // The failure is expected to use neither of these two codes.
        assertNotEquals(9014, items.code);
        assertNotEquals(9015, items.code);
        assertEquals(ResourceStore.getLabel("MSG_KMMZ2U"), WaonTransaction.errorMessage);
    }

    @Test
    public void feedIsParsedAndMissingPageGivesHttpError() {
        InputValidator.kind = "02";
        // The feed address comes from the CAMPAIGN_INFO_URL definition; the first parsed item's
        // title must match the server's first campaign.
        ArrayList items = WaonTransaction.parseFeedItems(5, ResourceStore.getDefinition(app, "CAMPAIGN_INFO_URL"));
        assertEquals(0, WaonTransaction.errorCode);
        assertEquals("2.0", WaonTransaction.itemVersion);
        assertEquals(center.campaigns.get(0).title(), ((ActionInfo) items.get(0)).title);

        // A page the server does not have gives -7 from CenterClient.get.
        assertEquals(-7, new CenterClient().get(CenterServer.BASE + "/text/none.txt"));
    }

    @Test
    public void widgetCheckRecordsNoticeThenHoldsItWithinTapLimit() {
        CenterClient checker = new CenterClient();
        checker.data = app;
        WidgetApp.dlValueUnit = 100;
        WidgetApp.dlPointUnit = 1000;
        WidgetApp.successTermSeconds = 3600;
        WidgetApp.failTermSeconds = 600;
        WidgetApp.centerTapLimitSeconds = 60;
        // A success stamp of all zeros is old, while a failure stamped now counts as recent within
        // the 600 s fail term.
        ResourceStore.writeWorkArea(app, "CNT_ACCSESS_SUCCESS_DATE", "00000000000000");
        ResourceStore.writeWorkArea(app, "CNT_ACCSESS_FAIL_DATE", InputValidator.formatNow(1));
        assertTrue(checker.failedRecently());
        assertTrue(checker.successIsOld());

        // A pending value makes checkNotice return 1, store the notice flag "1" and refresh the
        // success stamp, so success is no longer old.
        member().pendingValue = 500;
        assertEquals(1, checker.checkNotice());
        assertEquals("1", ResourceStore.getWorkAreaText(app, "CNT_WAON_NOTICE_FLG"));
        assertFalse(checker.successIsOld());

        member().pendingValue = 0;
        // Inside the 60 s tap limit the stored notice is kept even though the center now has
        // nothing pending.
        assertEquals(1, checker.checkNotice());
    }
}
