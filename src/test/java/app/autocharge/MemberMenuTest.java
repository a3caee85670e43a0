/*
 * Robolectric tests of login and the member menu, run through the stub Phone against the stub
 * center. They check the screen id, the screen text, the center's records and the card image.
 * logout clears LoginScreen's static login date and params, so the next login goes to the center
 * again; the tests that look for a change at the next login depend on this. The flows are a wrong
 * password, a profile edit, a password change, withdrawal, model change out, a mileage member,
 * campaigns and text pages, the balance limit, reissue and a password reset.
 */
package app.autocharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.felicanetworks.mfc.Chip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.felica.BaseScreen;
import app.felica.LoginScreen;
import stub.CenterServer;
import stub.Phone;
import waon.app.App;

/** Login and the member menu (main menu tile 2), each flow as the user runs it against the center stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemberMenuTest {
    private Phone phone;
    private CenterServer.Member member;

    @After
    public void stop() {
        phone.stop();
    }

    private Phone start() throws Exception {
        phone = new Phone("issued", true);
        // Picks the member whose number is the example card's, so center changes can be checked
        // against the card the app reads.
        member = phone.center.members.get(Chip.cardNumber(Chip.example()));
        return phone.launch(null);
    }

    private Phone login(String password) {
        // Tile 2 asks for the password before it opens the member menu.
        return phone.tap("tile 2").type(3, password).tap("#1");
    }

    /** What a new start of the app does before the next login. */
    private void logout() {
        LoginScreen.loginDate = "00000000";
        LoginScreen.params.clear();
    }

    private String screenId() {
        return BaseScreen.current.screenId;
    }

    @Test
    public void wrongPasswordShowsCenterMessageRightOneOpensMemberMenu() throws Exception {
        start();
        login("wrong123");
        // KZMZ21 comes from the center and is shown in brackets; #1 closes it and returns to the
        // password entry.
        assertTrue(phone.screen().contains("(KZMZ21)"));
        phone.tap("#1").type(3, "pass1234").tap("#1");
        // KMGZ05 is the member menu reached after a good login.
        assertEquals("KMGZ05", screenId());
    }

    @Test
    public void changedProfileComesBackAtNextLogin() throws Exception {
        start();
        // Hiragana in field 4 is refused with KMMZ08, and the same name in katakana passes below.
        login("pass1234").tap("#2").type(4, "やまだ").tap("#1");
        assertTrue(phone.screen().contains("(KMMZ08)"));
        // The corrected name, a new name in field 2 and a new mail address are sent, and the
        // second #1 confirms them.
        phone.tap("#1").type(4, "ヤマダ").type(2, "佐藤").type(8, "sato@example.jp").tap("#1").tap("#1");
        assertEquals("DialogKMGB12", screenId());
        phone.tap("#0");
        logout();
        // After logout the profile is fetched again, so the new values show that the center kept
        // them.
        login("pass1234").tap("#2");
        assertTrue(phone.screen().contains("{2} 佐藤\n"));
        assertTrue(phone.screen().contains("{8} sato@example.jp\n"));
    }

    @Test
    public void passwordChangeMakesOldPasswordFail() throws Exception {
        start();
        // Fields 1 to 3 take the old password, the new one and its repeat, and #4 submits; a
        // repeat that differs gives KMMZ29.
        login("pass1234").tap("#1").type(1, "pass1234").type(2, "newpass1").type(3, "newpass2").tap("#4");
        assertTrue(phone.screen().contains("(KMMZ29)"));
        phone.tap("#1").type(1, "pass1234").type(2, "newpass1").type(3, "newpass1").tap("#4");
        assertEquals("DialogKMGB02", screenId());
        phone.tap("#0");
        logout();
        // The old password is now refused with the center's KZMZ21.
        login("pass1234");
        assertTrue(phone.screen().contains("(KZMZ21)"));
        phone.tap("#1").type(3, "newpass1").tap("#1");
        assertEquals("KMGZ05", screenId());
    }

    @Test
    public void withdrawalClearsMemberAndCard() throws Exception {
        start();
        // #9 opens withdrawal, which is confirmed twice; the member record and the card image are
        // gone before the dialog is closed.
        login("pass1234").tap("#9").tap("#1").tap("#1");
        assertEquals("DialogKMG101", screenId());
        assertTrue(phone.center.members.isEmpty());
        assertNull(Chip.image());
        phone.tap("#0");
        // Closing the last dialog ends the app.
        assertTrue(phone.ended());
    }

    @Test
    public void modelChangePasswordIsShownAndKeptForTheNextStart() throws Exception {
        start();
        login("pass1234").tap("#3").tap("#1").tap("#1");
        String password = member.modelChangePassword;
        // Splits the password into 3, 3 and the rest with hyphens; for example ABCDEFGHI shows as
        // ABC-DEF-GHI.
        String shown = password.substring(0, 3) + "-" + password.substring(3, 6) + "-" + password.substring(6);
        assertEquals("KMG412", screenId());
        assertTrue(phone.screen().contains(shown));
        // The center marks the member as moved out, and the card image is cleared.
        assertTrue(member.movedOut);
        assertNull(Chip.image());
        phone.tap("#0");
        assertTrue(phone.ended());
        // A fresh start finds the password kept on the phone and shows KMG412 again.
        phone.launch(null);
        assertEquals("KMG412", screenId());
        assertTrue(phone.screen().contains(shown));
        phone.tap("#1");
        // After #1 the kept file KXFZ03.dat is deleted.
        assertTrue(!App.instance.getFileStreamPath("KXFZ03.dat").exists());
    }

    @Test
    public void mileageMemberMovesOutWithTheBalanceAlone() throws Exception {
        phone = new Phone("issued", true);
        // A JMB_NO value for the member, together with the card edit below, makes the move-out
        // screen list the balance alone.
        phone.center.members.get(Chip.cardNumber(Chip.example())).info.put("JMB_NO", "001234567");
        byte[] card = Chip.example();
        card[Chip.offset(0x67CB, 1) + 15] &= ~3;   // subtype "00": a mileage card (kind 03) carries no points
        Chip.issue(card);
        phone.launch(null);
        login("pass1234").tap("#3").tap("#1");
        assertEquals("KMG411", screenId());
        // Only the balance row shows, with no points row.
        assertTrue(phone.screen().contains("WAON残高") && !phone.screen().contains("ﾎﾟｲﾝﾄ残高"));
        phone.tap("#1");
        assertEquals("KMG412", screenId());
    }

    @Test
    public void campaignListAndTextPageShowWhatTheCenterServes() throws Exception {
        start();
        login("pass1234").tap("#7");
        assertTrue(phone.screen().contains("ポイント2倍キャンペーン"));
        // Back from the campaign list, #5 and then #3 open the text page whose id is rule.
        phone.tap("#0").tap("#5").tap("#3");
        assertEquals("rule", screenId());
        // The page must show the text of the center's reissue.txt as it is served.
        assertTrue(phone.screen().contains(phone.center.pages.get("reissue.txt")));
    }

    @Test
    public void balanceLimitMovesUpAPlan() throws Exception {
        start();
        // With limits of 20,000 and 19,000 the next plan offered is 50,000.
        member.info.put("REM_VAL_LMT", "20000");
        member.info.put("T1_CHRG_LMT", "19000");
        login("pass1234").tap("#6").tap("#1");
        assertTrue(phone.screen().contains("50,000円"));
        phone.tap("#1");
        assertEquals("DialogKMGL02", screenId());
        // After the change the new limit is kept in LoginScreen's params.
        assertEquals("50000", LoginScreen.getParam("REM_VAL_LMT"));
        phone.tap("#0").tap("tile 2").tap("#6");
        // Opening the limit screen again after the move up is refused with KZMZ32.
        assertTrue(phone.screen().contains("(KZMZ32)"));
    }

    @Test
    public void reissueMovesOldCardValuesOntoThisCard() throws Exception {
        start();
        // The old card holds a balance of 3,000 and 120 points of the second kind, and it copies
        // this member's info so the name and birthday typed below match.
        CenterServer.Member old = new CenterServer.Member();
        old.cardNumber = "6900000000000001";
        old.balance = 3000;
        old.points = new int[] {0, 120};
        old.info.putAll(member.info);
        phone.center.members.put(old.cardNumber, old);
        // The old card number, the kana name and the birthday are typed, and two taps confirm.
        login("pass1234").tap("#5").tap("#1").type(2, old.cardNumber).type(5, "ヤマダ").type(6, "ハナコ")
                .type(7, "19800101").tap("#1").tap("#1");
        assertEquals("DialogKMG712", screenId());
        // A second visit to reissue, entry #2, shows the 3,000 that is waiting, and #1 takes it
        // onto this card.
        phone.tap("#0").tap("tile 2").tap("#5").tap("#2");
        assertTrue(phone.screen().contains("3,000"));
        phone.tap("#1");
        assertEquals("DialogKMG721", screenId());
        // 12,345 plus 3,000 on the card, and 250 points of the second kind plus 120.
        assertEquals(12345 + 3000, Chip.balance(Chip.image()));
        assertEquals(250 + 120, Chip.points(Chip.image(), 1));
    }

    @Test
    public void forgottenPasswordIsResetAfterBirthdayAndPhoneMatch() throws Exception {
        start();
        // The right birthday with a wrong phone number is refused with KZMZ31.
        phone.tap("tile 2").tap("#2").type(2, "19800101").type(3, "09000000000").tap("#1");
        assertTrue(phone.screen().contains("(KZMZ31)"));
        // After a match the new password is typed twice and submitted with #3.
        phone.tap("#1").type(2, "19800101").type(3, "09012345678").tap("#1").type(1, "newpw123").type(2, "newpw123").tap("#3");
        assertEquals("DialogKMGC02", screenId());
        // The center stores CenterServer.sha1 of the new password, not the text itself.
        assertEquals(CenterServer.sha1("newpw123"), member.passwordHash);
    }
}
