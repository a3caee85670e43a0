/*
 * Tests InputValidator: number and byte helpers, the plain checks, the message-showing validators,
 * clock and age logic, point expiry ranges, and the points and flags read from a card. The @Before
 * builds an App activity, reloads the definition cache, puts two limits into LoginScreen.params
 * and zeroes timeOffset so clocks follow device time. Card tests issue a Chip image and read it
 * through readCard, which takes the same FelicaCard.loadCardInfo path as the app. Rejection tests
 * go through rejected, which runs a validator on a worker, waits for the MessageDialog it opens,
 * closes it and returns the dialog's message code.
 */
package app.felica;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.felicanetworks.mfc.Chip;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaEventListener;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import android.widget.FrameLayout;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import waon.app.App;

/** Formatting, input rules and the card checks the screens share. */
@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {

    @Before
    public void definitionsAndLogin() {
        // The shipped definition file, laid out as the start lays it out.
        App.instance = Robolectric.buildActivity(App.class).get();
        // Clearing the cache first makes the reset reload definitions from the file rather than
        // keep values from an earlier test.
        ResourceStore.definitionCache.clear();
        ResourceStore.resetDefinitionVersion(App.instance);
        // These LoginScreen.params entries are set by hand instead of through a login.
        LoginScreen.params.put("REM_VAL_LMT", "50000");
        LoginScreen.params.put("T1_AC_LMT", "20000");
        // With no offset, formatNow follows the device clock.
        InputValidator.timeOffset = 0;
    }

    @Test
    public void amountsGetThousandsSeparatorsAndOtherTextPassesThrough() {
        assertEquals("12,345", InputValidator.formatAmount("12345"));
        // null comes back as null and the empty string as empty; only digits get separators.
        assertNull(InputValidator.formatAmount(null));
        assertEquals("", InputValidator.formatAmount(""));
    }

    @Test
    public void paddingHexAndJoiningBlocks() {
        assertEquals("05", InputValidator.padNumber(5, 2));
        // Each byte becomes two lowercase hex digits, so 0xAB gives "ab".
        assertEquals("01ab", InputValidator.toHex(new byte[] {1, (byte) 0xAB}));
        // A null first array is treated as empty.
        assertArrayEquals(new byte[] {4}, InputValidator.concatBytes(null, new byte[] {4}));
        assertArrayEquals(new byte[] {1, 2, 3}, InputValidator.concatAll(new byte[][] {{1}, {2, 3}}));
        // concatAll returns null when the outer array or any element is null.
        assertNull(InputValidator.concatAll(new byte[][] {{1}, null}));
        assertNull(InputValidator.concatAll(null));
        // The SHA-1 digest is 40 lowercase hex digits.
        assertEquals("a94a8fe5ccb19ba61c4c0873d391e987982fbbd3", InputValidator.sha1Hex("test"));
    }

    @Test
    public void plainChecksLeaveTheMessageToTheCaller() {
        assertTrue(InputValidator.isNotEmpty("a"));
        assertFalse(InputValidator.isNotEmpty(null));
        assertTrue(InputValidator.isNumeric("0123"));
        assertFalse(InputValidator.isNumeric("12a"));
        // A lone "0" passes; only a zero followed by more digits fails.
        assertTrue(InputValidator.hasNoLeadingZero("0"));
        assertFalse(InputValidator.hasNoLeadingZero("01"));
        assertTrue(InputValidator.isLengthInRange(1, 3, "abc"));
        assertFalse(InputValidator.isLengthInRange(1, 3, "abcd"));
        // Each full-width letter counts two bytes, so two letters make 4 bytes, which is outside
        // the range 1 to 3.
        assertTrue(InputValidator.hasByteLength(4, "\uff21\uff22"));
        assertFalse(InputValidator.isByteLengthInRange(1, 3, "\uff21\uff22"));
        assertTrue(InputValidator.isAlphanumeric("aZ9"));
        assertFalse(InputValidator.isAlphanumeric("a-9"));
        assertTrue(InputValidator.isValidPasswordChars("abc#1"));
        assertFalse(InputValidator.isValidPasswordChars("abc 1"));
        assertTrue(InputValidator.isAutoChargeOn("1"));
        assertFalse(InputValidator.isAutoChargeOn(null));
    }

    @Test
    public void validatorsAcceptWellFormedInputWithoutAMessage() {
        assertTrue(InputValidator.validateTelNo("09012345678"));
        assertTrue(InputValidator.validatePasswordPair("abcd1234", "abcd1234"));
        assertTrue(InputValidator.isValidCardNumber("4111111111111111"));
        assertTrue(InputValidator.isValidAutoChargeSetting("1", "3", "5"));
        // With auto-charge off the amounts are not looked at.
        assertTrue(InputValidator.isValidAutoChargeSetting("0", "", ""));
    }

    @Test
    public void clockTextsFollowTheServerOffsetAndAgeCountsWholeYears() {
        // The variant with argument 1 is 14 characters long.
        assertEquals(14, InputValidator.formatNow(1).length());
        // One day in milliseconds is 24 × 3600 × 1000 = 86,400,000, so formatNow(0) gives
        // tomorrow's yyyyMMdd.
        InputValidator.timeOffset = 24L * 3600 * 1000;
        String tomorrow = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(new Date(System.currentTimeMillis() + InputValidator.timeOffset));
        assertEquals(tomorrow, InputValidator.formatNow(0));
        // The birth date is exactly 18 years before tomorrow: for tomorrow 20250102 it is
        // 20070102, which is adult. Adding one gives 20070103, a day short.
        String adult = (Integer.parseInt(tomorrow.substring(0, 4)) - 18) + tomorrow.substring(4);
        assertTrue(InputValidator.isAdult(adult));
        assertFalse(InputValidator.isAdult(String.valueOf(Integer.parseInt(adult) + 1)));
    }

    @Test
    public void pointsAndFlagsComeFromTheCardAsFelicaCardReadsIt() throws Exception {
        byte[] card = Chip.example();
        Chip.busy = false;
        Chip.issue(card);
        readCard();
        assertTrue(InputValidator.isAccountReady());
        assertTrue(InputValidator.isCardLinked());
        // The example card carries 100 and 250 in its two point pockets.
        assertArrayEquals(new int[] {100, 250}, InputValidator.readPoints());
        assertFalse(InputValidator.isFlagOn(0) || InputValidator.isFlagOn(1) || InputValidator.isFlagOn(2));
        // Points written one period back: the older pocket has lapsed and the newer one takes its place; two back: none left.
        assertArrayEquals(new int[] {0, 100}, pointsWrittenYearsAgo(1));
        assertArrayEquals(new int[] {0, 0}, pointsWrittenYearsAgo(2));

        // Start code bit 1 set, card kind "00": registration unfinished and no points.
        card[Chip.offset(0x67CB, 1) + 12] = 0x40;
        card[Chip.offset(0x67CB, 0) + 14] = 0;
        Chip.issue(card);
        readCard();
        assertTrue(InputValidator.isFlagOn(1));
        assertFalse(InputValidator.isCardLinked());
        // The unchanged example image is reissued afterwards.
        Chip.issue(Chip.example());
    }

    @Test
    public void pointExpiryIsTheYearlyMonthEndNotYetPassed() {
        // From 20240401 with 20250315 as the second date, the March month end still ahead is
        // 20250331. The first date is that month end a year later.
        CardDate[] range = InputValidator.getMonthRange(new CardDate("20240401"), new CardDate("20250315"));
        assertEquals("2026\u5e743\u6708\u672b\u65e5", range[0].format("yyyy\u5e74M\u6708\u672b\u65e5"));
        assertEquals("20250331", range[1].format("yyyyMMdd"));
        range = InputValidator.getMonthRange(new CardDate("20240401"), new CardDate("20250401"));
        // Once that March has passed, as on 20250401, the end moves a year on to 20260331.
        assertEquals("20260331", range[1].format("yyyyMMdd"));
    }

    @Test
    public void validatorsRejectBadInputWithTheirOwnMessage() throws Exception {
        // The dialogs need a root layout, and exitRequested must be false for a dialog to wait for
        // its button.
        App.rootLayout = new FrameLayout(App.instance);
        BaseScreen.exitRequested = false;
        // The dialog button captions.
        ResourceStore.resetFile(App.instance, 3);
        // Each bad input must show its own code: a hyphen in the number, passwords differing in
        // the last character, a 15-digit card number, and an amount of "50".
        assertEquals("KMMZ0I", rejected(() -> InputValidator.validateTelNo("090-1234")));
        assertEquals("KMMZ29", rejected(() -> InputValidator.validatePasswordPair("abcd1234", "abcd1235")));
        assertEquals("KMMZ1T", rejected(() -> InputValidator.isValidCardNumber("411111111111111")));
        assertEquals("KMMZ1X", rejected(() -> InputValidator.isValidAutoChargeSetting("1", "50", "5")));
    }

    /** Runs a check on a worker as the app does, and closes the dialog it opens: the message code shown. */
    private static String rejected(Callable<Boolean> check) throws Exception {
        // One-element arrays carry the worker's result or throwable back to this thread.
        Boolean[] result = new Boolean[1];
        Throwable[] error = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                result[0] = check.call();
            } catch (Throwable e) {
                error[0] = e;
            }
        });
        // As a daemon, a worker stuck in a dialog does not keep the test JVM alive.
        worker.setDaemon(true);
        worker.start();
        // One 5 s deadline covers both waits below.
        long end = System.currentTimeMillis() + 5000;
        while (!(BaseScreen.current instanceof MessageDialog) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        // A worker failure is reported as itself instead of as a missing dialog.
        if (error[0] != null) throw new AssertionError(error[0]);
        assertTrue("no message dialog", BaseScreen.current instanceof MessageDialog);
        MessageDialog dialog = (MessageDialog) BaseScreen.current;
        // Closing the dialog releases the worker, which should then return from the validator and
        // end.
        dialog.goBack();
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        // A validator that showed a message must answer false.
        assertFalse(result[0]);
        // The last character of screenId is dropped and the six before it are kept, so an id
        // ending "KMMZ0I)" gives "KMMZ0I".
        return dialog.screenId.substring(dialog.screenId.length() - 7, dialog.screenId.length() - 1);
    }

    /** The example card with its point record dated the given number of years back, as the app reads it. */
    private static int[] pointsWrittenYearsAgo(int years) throws Exception {
        byte[] card = Chip.example();
        // The date's decimal digit pairs are each parsed as hex into one byte, so "25" is stored
        // as 0x25; bytes 11 to 13 of the record hold yy, MM and dd.
        String date = LocalDate.now().minusYears(years).format(DateTimeFormatter.ofPattern("yyMMdd"));
        for (int i = 0; i < 3; i++) {
            card[Chip.offset(0x684B, 0) + 11 + i] = (byte) Integer.parseInt(date.substring(i * 2, i * 2 + 2), 16);
        }
        Chip.issue(card);
        readCard();
        return InputValidator.readPoints();
    }

    private static void readCard() throws Exception {
        Felica felica = new Felica();
        // The listener does nothing; the read below runs without waiting for its callbacks.
        felica.activateFelica(new String[] {"permit"}, new FelicaEventListener() {
            public void finished() {
            }

            public void errorOccurred(int id, String message) {
            }
        });
        // The calls follow the order activate, open, select, read, inactivate; inactivating at the
        // end leaves the next readCard free to activate again.
        felica.open();
        felica.select(0xFE00);
        FelicaCard.loadCardInfo(felica);
        felica.inactivateFelica();
    }
}
