/*
 * Robolectric tests of registration on an unissued card. A new member fills the form and gets a
 * card number written to the chip. Bad entries are refused with their codes while the form keeps
 * its values, and an under-age birthday leads to the guardian screen. A moved-out member comes
 * back through model change with the balance the center held.
 */
package app.autocharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.felicanetworks.mfc.Chip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.felica.BaseScreen;
import app.felica.InputValidator;
import stub.CenterServer;
import stub.Phone;

/** Registration from the start with an empty card: new member, the form's checks, model change in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Phone phone;

    @After
    public void stop() {
        phone.stop();
        // Both fields are static, so they are reset here to keep one test's registration state out
        // of the next.
        RegistrationScreen.s_isRegistering = false;
        InputValidator.s_svPayType = null;
    }

    /** Opens the new-member form (KMGZ00 1, terms agreed) and fills it with valid entries. */
    private void fillForm(String birthday) throws Exception {
        phone = new Phone("unissued", true).launch(null);
        // #1 twice agrees to the terms; names go in fields 2 to 5, the birthday in 6, then the
        // phone, the mail address and the password twice in 10 and 11.
        phone.tap("#1").tap("#1").type(2, "山田").type(3, "太郎").type(4, "ヤマダ").type(5, "タロウ").type(6, birthday)
                .type(7, "09011112222").type(8, "taro@example.jp").type(10, "pass1234").type(11, "pass1234");
    }

    @Test
    public void newMemberGetsTheCardIssuedAndReachesTheMainMenuWithBalanceZero() throws Exception {
        fillForm("19800101");
        // The next #1 issues the card, and the new number read from the chip must be on screen.
        phone.tap("#1");
        assertEquals("KMG002", BaseScreen.current.screenId);
        phone.tap("#1");
        String number = Chip.cardNumber(Chip.image());
        assertTrue(phone.screen().contains(number));
        phone.tap("#0");
        assertEquals(0, TelopScreen.instance.balanceAndPoints[0]);
        CenterServer.Member member = phone.center.members.get(number);
        // The center keeps the password's sha1 hash and the kana name typed in field 5.
        assertEquals(CenterServer.sha1("pass1234"), member.passwordHash);
        assertEquals("タロウ", member.info.get("SBSCRBR_KNA_NAME"));
        assertEquals("01", member.info.get("MAIL_PERMIT_DIV"));
    }

    @Test
    public void badEntriesShowTheirMessageAndKeepTheFormAndAMinorGoesToTheGuardianScreen() throws Exception {
        // "1980011" has only seven digits and is refused with KMMZ0E.
        fillForm("1980011");
        phone.tap("#1");
        assertTrue(phone.screen().contains("(KMMZ0E)"));
        phone.tap("#1");
        assertTrue(phone.screen().contains("タロウ"));
        // The password fields are typed again after each refusal; 19800230 is a date that does not
        // exist and gets KMMZ0F.
        phone.type(6, "19800230").type(10, "pass1234").type(11, "pass1234").tap("#1");
        assertTrue(phone.screen().contains("(KMMZ0F)"));
        // An empty field 2 gives KMMZ01, and closing it returns to form KMG001 with the mail
        // address still filled in.
        phone.tap("#1").type(2, "").type(6, "19800101").type(10, "pass1234").type(11, "pass1234").tap("#1");
        assertTrue(phone.screen().contains("(KMMZ01)"));
        phone.tap("#1");
        assertEquals("KMG001", BaseScreen.current.screenId);
        assertTrue(phone.screen().contains("taro@example.jp"));
        // Taking 100000 from an eight-digit yyyyMMdd value lowers the year by ten and keeps the
        // month and day.
        String minor = String.valueOf(Integer.parseInt(InputValidator.formatNow(0)) - 100000);
        phone.type(2, "山田").type(6, minor).type(10, "pass1234").type(11, "pass1234").tap("#1");
        assertEquals("KMG008", BaseScreen.current.screenId);
    }

    @Test
    public void modelChangeInRestoresTheBalanceTheCenterHeld() throws Exception {
        phone = new Phone("unissued", true);
        CenterServer.Member member = phone.center.members.values().iterator().next();
        // The member is set as moved out, with a model change password split over three fields
        // below and a held balance of 4,321.
        member.movedOut = true;
        member.modelChangePassword = "AB3CD4EF5";
        member.balance = 4321;
        // #3 on the start screen opens model change in: the password goes in three parts, then the
        // kana name, birthday and phone.
        phone.launch(null).tap("#3").type(3, "AB3").type(4, "CD4").type(5, "EF5").type(6, "ヤマダ").type(7, "ハナコ")
                .type(8, "19800101").type(9, "09012345678").tap("#1");
        assertTrue(phone.screen().contains("4,321"));
        phone.tap("#1").tap("#0");
        // The card gets back the member's balance and card number.
        assertEquals(4321, TelopScreen.instance.balanceAndPoints[0]);
        assertEquals(member.cardNumber, Chip.cardNumber(Chip.image()));
        // The center clears movedOut once the card is restored.
        assertFalse(member.movedOut);
    }
}
