package app.felica;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import app.autocharge.PaymentTradeScreen;
import app.autocharge.RegistrationScreen;
import app.autocharge.TelopScreen;
import waon.app.App;

/**
 * Input checks, number and date formatting, and the small card and center steps the screens
 * share. Every member is static. Messages are shown by code through showMessage, which reads the
 * "MSG_" + code definition.
 */
public abstract class InputValidator extends WaonTransaction {
	/** App variant from the EMM_FILE_TYPE definition: "02" base card, "03" partner card. */
	public static String kind = "";
	/** Pay type picked on KMGZ00; only the literals "02" and "03" are assigned. */
	public static String s_svPayType = null;
	/** Server time minus device time in ms; formatNow adds it to the device clock. */
	public static long timeOffset = 0;
	/** Text colour of enabled buttons, links and edit fields. */
	public static int titleColor = 0xFF000000;
	/** Text sizes in dip, by font id 0-4. */
	public static float[] fontSizes = { 20f, 16f, 20f, 16f, 24f };

	/*
	 * ============================================================
	 * MESSAGES AND NAVIGATION
	 * ============================================================
	 */

	/**
	 * Shows a message by its code, such as "KMMZ61", and waits until it is closed.
	 */
	public static void showMessage(String code) {
		WaonTransaction.showMessage("MSG_" + code);
	}

	/**
	 * Shows the unexpected-error dialog and ends the app, as App.getFelica does.
	 */
	public static void showFatalErrorAndExit() {
		new MessageDialog(16, "予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)").show();
		App.exitApp();
	}

	public static void showUnexpectedError() {
		showFatalErrorAndExit();
	}

	public static void handleError() {
		showFatalErrorAndExit();
	}

	public static void launchDefault() {
		showFatalErrorAndExit();
	}

	/**
	 * Opens a URL in the browser.
	 */
	public static void openUrl(String url) {
		App.launchIntent(1, new String[] { url });
	}

	public static void openScreen(String url) {
		openUrl(url);
	}

	/*
	 * ============================================================
	 * FORMATTERS
	 * ============================================================
	 */

	/**
	 * Adds thousands separators: "12345" gives "12,345" and "-1500" gives "-1,500". null stays null
	 * and text that is not a number, such as "" or "-", is returned unchanged.
	 */
	public static String formatAmount(String value) {
		if (value == null) {
			return null;
		}
		try {
			// Leading zeros and a '+' are accepted and dropped, so "007" gives "7". Text beyond
			// the long range throws NumberFormatException and is returned as it came.
			return String.format(Locale.JAPAN, "%,d", Long.parseLong(value));
		} catch (NumberFormatException e) {
			return value;
		}
	}

	public static String formatMoney(String value) {
		return formatAmount(value);
	}

	public static String formatPoint(String value) {
		return formatAmount(value);
	}

	public static String toDisplayText(String value) {
		return formatAmount(value);
	}

	public static String padNumber(String value) {
		return formatAmount(value);
	}

	public static String padNumber(int value, int width) {
		// Padding only: 7 at width 3 gives "007".
		return padString(width, String.valueOf(value));
	}

	/**
	 * Left-pads with '0' to width characters.
	 */
	public static String padString(int width, String text) {
		StringBuilder sb = new StringBuilder();
		// Text already as long as width or longer is returned whole, never cut.
		for (int i = text.length(); i < width; i++) {
			sb.append('0');
		}
		return sb.append(text).toString();
	}

	/**
	 * Two lower-case hex digits per byte.
	 */
	public static String toHex(byte[] data) {
		// The length is passed in bits, so 4 bytes go as 32.
		return FelicaCard.bitsToHex(data, 0, data.length * 8);
	}

	/**
	 * Returns first followed by second; a null first gives second.
	 */
	public static byte[] concatBytes(byte[] first, byte[] second) {
		// A null first returns the second array itself rather than a copy. A null second throws
		// once first is present.
		if (first == null) {
			return second;
		}
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Joins the rows in order; null when the rows or any row are missing.
	 */
	public static byte[] concatAll(byte[][] rows) {
		if (rows == null) {
			return null;
		}
		// Starting from an empty array means concatBytes always copies, and zero rows give an
		// empty array rather than null.
		byte[] result = new byte[0];
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == null) {
				return null;
			}
			result = concatBytes(result, rows[i]);
		}
		return result;
	}

	/**
	 * Lower-case hex of the SHA-1 digest, the form in which passwords are sent.
	 */
	public static String sha1Hex(String text) {
		try {
			// SHA-1 gives 20 bytes, so the result is 40 hex digits. A null text throws.
			return toHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			showFatalErrorAndExit();
			return null;
		}
	}

	public static String hashPassword(String text) {
		return sha1Hex(text);
	}

	/**
	 * The corrected current time: mode 1 gives yyyyMMddHHmmss (the work-area stamps), any other
	 * mode yyyyMMdd (the login date).
	 */
	public static String formatNow(int mode) {
		String pattern = mode == 1 ? "yyyyMMddHHmmss" : "yyyyMMdd";
		// The offset only shifts the instant. The text is still formatted in the device's default
		// time zone.
		return new SimpleDateFormat(pattern, Locale.JAPAN).format(new Date(System.currentTimeMillis() + timeOffset));
	}

	/*
	 * ============================================================
	 * PREDICATES (the caller shows the message)
	 * ============================================================
	 */

	public static boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}

	public static boolean isPresent(String value) {
		return isNotEmpty(value);
	}

	public static boolean hasValue(String value) {
		return isNotEmpty(value);
	}

	public static boolean isBlank(String value) {
		return !isNotEmpty(value);
	}

	public static boolean isNumeric(String value) {
		// matches needs the whole text to fit, and "+" needs at least one character, so "" fails.
		// Only ASCII digits count.
		return value != null && value.matches("[0-9]+");
	}

	public static boolean isDigits(String value) {
		return isNumeric(value);
	}

	/**
	 * False for more than one character starting with '0'; "0" itself passes.
	 */
	public static boolean hasNoLeadingZero(String value) {
		// "0" passes and "05" fails. A null value throws.
		return !(value.length() > 1 && value.charAt(0) == '0');
	}

	public static boolean isValidFormat(String value) {
		return hasNoLeadingZero(value);
	}

	public static boolean isLengthInRange(int min, int max, String value) {
		// Both bounds are inclusive and count chars, not bytes.
		return value.length() >= min && value.length() <= max;
	}

	/**
	 * Counts bytes in the app's MS932 charset, where full-width characters take two.
	 */
	public static boolean isByteLengthInRange(int min, int max, String value) {
		int length = byteLength(value);
		return length >= min && length <= max;
	}

	public static boolean hasLength(int length, String value) {
		return value.length() == length;
	}

	public static boolean isLengthEqual(int length, String value) {
		return hasLength(length, value);
	}

	public static boolean hasByteLength(int length, String value) {
		return byteLength(value) == length;
	}

	public static boolean isAlphanumeric(String value) {
		return value != null && value.matches("[0-9A-Za-z]+");
	}

	/**
	 * Letters, digits and the symbols the partner-account password allows (RegistrationScreen
	 * KMG004 checks the same set inline).
	 */
	public static boolean isValidPasswordChars(String value) {
		// The hyphen and brackets are escaped, so they count as literal characters instead of
		// forming a range or closing the class. A null value throws.
		return value.matches("[0-9A-Za-z!\"#$%&()+,\\-./:;<=>@\\[\\]^_{]+");
	}

	/**
	 * True when the option code equals AUTOCHARGE_ON_CODE, the code the settings list gives the
	 * "on" choice.
	 */
	public static boolean isAutoChargeOn(String setting) {
		try {
			// Integer.parseInt throws NumberFormatException for null as well as for non-digits, so
			// either gives false.
			return Integer.parseInt(setting) == ResourceStore.getDefinitionInt(App.instance, "AUTOCHARGE_ON_CODE");
		} catch (NumberFormatException e) {
			return false;
		}
	}


	/*
	 * ============================================================
	 * VALIDATORS (each shows its own message and returns false)
	 * ============================================================
	 * Codes KMMZ0G-0I (tel) and the password codes are the ones WaonScreen also checks inline.
	 * Names and birthday take KMMZ01-0F and mail KMMZ0J-0L (three per field), the credit card
	 * KMMZ1S-1W and an auto-charge amount over its list maximum KMMZ1X.
	 */

	public static boolean validateKanjiSurname(String value) {
		return checkName(value, false, "INCHK_KNJSNAME_DIGIT_MAX", "KMMZ01", "KMMZ02", "KMMZ03");
	}

	public static boolean validateKanjiName(String value) {
		return checkName(value, false, "INCHK_KNJNAME_DIGIT_MAX", "KMMZ04", "KMMZ05", "KMMZ06");
	}

	public static boolean validateKanaSurname(String value) {
		return checkName(value, true, "INCHK_KANASNAME_DIGIT_MAX", "KMMZ07", "KMMZ08", "KMMZ09");
	}

	public static boolean validateKanaName(String value) {
		return checkName(value, true, "INCHK_KANANAME_DIGIT_MAX", "KMMZ0A", "KMMZ0B", "KMMZ0C");
	}

	public static boolean checkKanjiSurname(String value) {
		return validateKanjiSurname(value);
	}

	public static boolean checkKanjiName(String value) {
		return validateKanjiName(value);
	}

	public static boolean checkKanaSurname(String value) {
		return validateKanaSurname(value);
	}

	public static boolean checkKanaName(String value) {
		return validateKanaName(value);
	}

	/**
	 * A real date written as INCHK_BIRTHDAY_DIGIT_CONST digits (yyyyMMdd).
	 */
	public static boolean validateBirthday(String value) {
		if (!isNotEmpty(value)) {
			return fail("KMMZ0D");
		}
		// The length check comes first because parse(String) stops at the end of a valid date and
		// ignores trailing text.
		if (!isNumeric(value) || !hasLength(ResourceStore.getDefinitionInt(App.instance, "INCHK_BIRTHDAY_DIGIT_CONST"), value)) {
			return fail("KMMZ0E");
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
		// Non-lenient parsing rejects month 13 or day 31 in a 30-day month instead of rolling them
		// into the next month.
		format.setLenient(false);
		try {
			format.parse(value);
		} catch (ParseException e) {
			return fail("KMMZ0F");
		}
		return true;
	}

	public static boolean checkBirthday(String value) {
		return validateBirthday(value);
	}

	/**
	 * The same checks WaonScreen makes inline on KMGC00: present, digits, 1 to
	 * INCHK_TELNO_DIGIT_MAX long.
	 */
	public static boolean validateTelNo(String value) {
		if (!isNotEmpty(value)) {
			return fail("KMMZ0G");
		}
		if (!isNumeric(value)) {
			return fail("KMMZ0I");
		}
		if (!isLengthInRange(1, ResourceStore.getDefinitionInt(App.instance, "INCHK_TELNO_DIGIT_MAX"), value)) {
			return fail("KMMZ0H");
		}
		return true;
	}

	public static boolean checkTelNo(String value) {
		return validateTelNo(value);
	}

	public static boolean isValidTelNumber(String value) {
		return validateTelNo(value);
	}

	/**
	 * Present, at most INCHK_MAILADR_DIGIT_MAX bytes, and of the form local@domain.tld.
	 */
	public static boolean validateEmail(String value) {
		if (!isNotEmpty(value)) {
			return fail("KMMZ0J");
		}
		if (byteLength(value) > ResourceStore.getDefinitionInt(App.instance, "INCHK_MAILADR_DIGIT_MAX")) {
			return fail("KMMZ0K");
		}
		// The domain needs at least one dot. \w also lets '_' through.
		if (!value.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+")) {
			return fail("KMMZ0L");
		}
		return true;
	}

	public static boolean checkMailAddress(String value) {
		return validateEmail(value);
	}

	/**
	 * The login password: the checks WaonScreen makes inline for the current password on KMGB01.
	 */
	public static boolean validatePassword(String password) {
		return checkPassword(password, "KMMZ23", "KMMZ6O", "KMMZ6P");
	}

	/**
	 * A new password and its confirmation, checked as WaonScreen does inline on KMGB01.
	 */
	public static boolean validatePasswordPair(String password, String confirm) {
		// The confirmation gets its own empty, character and length codes before the two are
		// compared. After the first failure no further check runs, so only one message shows.
		if (!checkPassword(password, "KMMZ25", "KMMZ6Q", "KMMZ6R") || !checkPassword(confirm, "KMMZ27", "KMMZ6S", "KMMZ6T")) {
			return false;
		}
		if (!password.equals(confirm)) {
			return fail("KMMZ29");
		}
		return true;
	}

	public static boolean checkNewPassword(String password, String confirm) {
		return validatePasswordPair(password, confirm);
	}

	/**
	 * Whole years from the yyyyMMdd birthday to today reach 18, the adult age. Shows nothing: the
	 * callers (RegistrationScreen KMG001, WaonScreen KMGB10) send a minor to the guardian screen
	 * KMG008.
	 */
	public static boolean isAdult(String birthday) {
		// Subtracting the yyyyMMdd numbers borrows a year when today's MMdd is below the
		// birthday's. A difference of 179999 gives 17 and 180000 gives 18. A birthday that is not
		// digits throws NumberFormatException.
		return (Integer.parseInt(formatNow(0)) - Integer.parseInt(birthday)) / 10000 >= 18;
	}

	public static boolean checkAge(String birthday) {
		return isAdult(birthday);
	}

	/**
	 * 16 digits: KMG505 shows the number masked up to substring(12, 16).
	 */
	public static boolean isValidCardNumber(String value) {
		if (!isNotEmpty(value)) {
			return fail("KMMZ1S");
		}
		if (!isNumeric(value) || !hasLength(16, value)) {
			return fail("KMMZ1T");
		}
		return true;
	}

	/**
	 * Month 01-12 and a two-digit year (the year picker's form), sent together as mm + yy.
	 */
	public static boolean isValidExpiry(String month, String year) {
		// Short-circuiting keeps parseInt away from non-digit text. "00" and "13" both fail.
		if (!isNumeric(month) || !hasLength(2, month) || Integer.parseInt(month) < 1 || Integer.parseInt(month) > 12 || !isNumeric(year) || !hasLength(2, year)) {
			return fail("KMMZ1U");
		}
		return true;
	}

	/**
	 * Three or four digits.
	 */
	public static boolean isValidSecurityCode(String value) {
		if (!isNotEmpty(value)) {
			return fail("KMMZ1V");
		}
		if (!isNumeric(value) || !isLengthInRange(3, 4, value)) {
			return fail("KMMZ1W");
		}
		return true;
	}

	/**
	 * With auto-charge on, the threshold and the amount (thousands of yen, a list code or free
	 * input) must be whole non-zero numbers within the list maxima the settings screen offers:
	 * (REM_VAL_LMT - 1000) / 1000 and T1_AC_LMT / 1000. Empty, non-digit, leading-zero and zero
	 * entries get the charge-amount codes the credit charge uses.
	 */
	public static boolean isValidAutoChargeSetting(String setting, String threshold, String amount) {
		if (!isAutoChargeOn(setting)) {
			return true;
		}
		// Integer division gives whole thousands. REM_VAL_LMT 50000 allows a threshold up to 49
		// and T1_AC_LMT 30000 an amount up to 30. The amount is checked only when the threshold
		// passes.
		return checkAutoChargeAmount(threshold, (Integer.parseInt(LoginScreen.getParam("REM_VAL_LMT")) - 1000) / 1000)
				&& checkAutoChargeAmount(amount, Integer.parseInt(LoginScreen.getParam("T1_AC_LMT")) / 1000);
	}

	/*
	 * ============================================================
	 * CARD AND CENTER FLOWS
	 * ============================================================
	 */

	/**
	 * The card's issuer code is "01". CardTask requires the same code on a plastic card (KMMZ73),
	 * and the widget checks it first; App sends any other card to the withdraw screen.
	 */
	public static boolean isAccountReady() {
		// The literal comes first, so a card never read (null code) gives false.
		return "01".equals(FelicaCard.issuerCode);
	}

	public static boolean isServiceAvailable() {
		return isAccountReady();
	}

	/**
	 * The card carries points: kind and subtype "01" and both point dates read (the guard
	 * CardScreen, CardTask and the widget write out before the point rows).
	 */
	public static boolean isCardLinked() {
		return "01".equals(FelicaCard.cardSubtypeCode) && "01".equals(FelicaCard.cardKindCode) && FelicaCard.issueDate != null && FelicaCard.validUntil != null;
	}

	/**
	 * The card itself may move out (KMG410): the issuer-code check, which a mileage card (kind 03)
	 * passes as well; the points check isCardLinked is for the points screens.
	 */
	public static boolean checkPrecondition() {
		return isAccountReady();
	}

	/**
	 * Bit n of the card's start code. Callers decide the meaning: bits 1 and 2 mark a card whose
	 * registration is not finished (App opens the registration menu, RegistrationScreen greys out
	 * model change and new registration, the config request goes without the card number); bit 0
	 * marks a stopped card (App skips a browser payment, a failed lock redirect gives KMMZ4A). A card
	 * never read has no start code and throws, which the RegistrationScreen callers catch.
	 */
	public static boolean isFlagOn(int n) {
		return FelicaCard.cardStartCode.charAt(n) == '1';
	}

	public static boolean isServiceCodeActive(int n) {
		return isFlagOn(n);
	}

	/**
	 * The two point pockets of the last card read; callers add them for the point balance.
	 */
	public static int[] readPoints() {
		return resolveDatePair(FelicaCard.issueDate, FelicaCard.validUntil, FelicaCard.recordTenValueA, FelicaCard.recordTenValueB);
	}


	/**
	 * {point1, point2} as they stand today. The pockets were written on pointDate, point2 the older
	 * one; they run in the yearly periods of getMonthRange from the month of issueDate. Each period
	 * end after pointDate that today has passed lapses the older pocket and moves the newer one into
	 * its place.
	 */
	public static int[] resolveDatePair(Date issueDate, Date pointDate, int pocketA, int pocketB) {
		// Going through the yyyyMMdd text keeps only today's month from the corrected clock.
		int now = month(new CardDate(formatNow(0)).date);
		int ended = 0;
		// Period ends fall at issue month +11, +23 and so on. With issue month m, pointDate in m+5
		// and today in m+30, both m+11 and m+23 count, so both pockets lapse. An end in today's
		// own month has not passed yet.
		for (int last = month(issueDate) + 11; last < now; last += 12) {
			if (last >= month(pointDate)) {
				ended++;
			}
		}
		// new int[2] is {0, 0}, for two or more passed ends.
		return ended == 0 ? new int[] { pocketA, pocketB } : ended == 1 ? new int[] { 0, pocketA } : new int[2];
	}

	/**
	 * Month ends until which the pockets are valid: {point1, point2}. Points run in yearly periods
	 * from the month of the card's issue date; point2 ends with the first period that has not

	 * ended before today and point1 a year later (CardScreen and CardTask show point2 first).
	 */
	public static CardDate[] getMonthRange(CardDate from, CardDate today) {
		// Today's month equal to a period's last month keeps that period open. With from in month
		// m and today in m+14, last moves to m+23 and the result is the ends of m+35 and m+23.
		int last = month(from.date) + 11;
		int now = month(today.date);
		while (last < now) {
			last += 12;
		}
		return new CardDate[] { monthEnd(last + 12), monthEnd(last) };
	}

	/**
	 * The card balance plus the charge stays within the member's REM_VAL_LMT, the limit
	 * AutoChargeScreen and WaonScreen check inline.
	 */
	public static boolean isWithinChargeLimit(int yen) {
		return FelicaCard.balance + yen <= Integer.parseInt(LoginScreen.getParam("REM_VAL_LMT"));
	}


	/**
	 * Re-reads the card; when its registration is not finished (start code bit 1 or 2, as at App
	 * startup) it opens the registration menu and returns true, so the caller backs out before
	 * login. False for a registered card.
	 */
	public static boolean handleRegistrationFlow() {
		// && binds tighter than ||. A failed re-read returns false before the start code is looked
		// at.
		if (FelicaCard.checkCardLocked(true) != 0 || !isFlagOn(1) && !isFlagOn(2)) {
			return false;
		}
		new RegistrationScreen("START").show();
		return true;
	}

	public static boolean shouldAbort() {
		return handleRegistrationFlow();
	}

	/**
	 * Refreshes the point value of the main menu header (kind "02") from the status request, as
	 * LoginScreen does; "-" when it cannot be read. showProgress shows the loading animation
	 * meanwhile (after a model change; not at startup).
	 */
	public static void loadDisplayPoint(boolean showProgress) {
		// Only kind "02" shows the header point. Other kinds leave centerPoints untouched.
		if (!"02".equals(kind)) {
			return;
		}
		SplashAnimation progress = showProgress ? new SplashAnimation() : null;
		// finally stops the animation even when the inquiry throws.
		try {
			if (progress != null) {
				progress.loadAnimation(0);
			}
			ScreenState state = new ScreenState();
			state.enabled = true;
			state.setLocked(false);
			String point = null;
			if (inquireStatus(state) == 0) {
				point = (String) savedResponse.get("dl_enable_point_0");
			}
			// A successful reply without the point also shows "-".
			TelopScreen.centerPoints = point != null ? point : "-";
		} finally {
			if (progress != null) {
				progress.stopTimer();
			}
		}
	}

	/**
	 * Asks the center about the trade behind a browser payment's auth code (request 27100) and
	 * opens its confirmation: KNG001 for a payment (trade_kind "1"), KNG101 for a cancel ("2"). When
	 * the inquiry fails, KMGZ19 offers to try again with the same code. The code is used once.
	 */
	public static void handleTradeResult(String tradeAuthCode) {
		ScreenState state = new ScreenState();
		state.put("trade_auth_code", tradeAuthCode);
		state.count = 0;
		state.enabled = true;
		// Slot 0 is the auth code and 1-5 the reply fields. On failure only slot 0 is filled and
		// the rest stay null.
		String[] params = new String[6];
		params[0] = tradeAuthCode;
		if (executeWithRetry("27100", state) == 0) {
			Hashtable reply = savedResponse;
			params[1] = (String) reply.get("trade_val");
			params[2] = (String) reply.get("charge_val");
			params[3] = (String) reply.get("balance_after");
			params[4] = (String) reply.get("trade_type");
			params[5] = (String) reply.get("order_no");
			// Any trade_kind but "2", including a missing one, opens the payment screen.
			new PaymentTradeScreen("2".equals(reply.get("trade_kind")) ? "KNG101" : "KNG001", params).show();
		} else {
			new PaymentTradeScreen("KMGZ19", params).show();
		}
		// Cleared on success and on failure alike, so the same code is not inquired again.
		App.authCode = null;
	}

	/*
	 * ============================================================
	 * HELPERS
	 * ============================================================
	 */

	private static boolean fail(String code) {
		showMessage(code);
		return false;
	}

	private static int byteLength(String value) {
		try {
			// MS932 makes a full-width character two bytes. The fallback uses the platform default
			// charset, where counts may differ.
			return value.getBytes("MS932").length;
		} catch (UnsupportedEncodingException e) {
			return value.getBytes().length;
		}
	}

	/**
	 * Present, full-width (kanji fields) or full-width katakana (kana fields), and at most maxKey
	 * bytes.
	 */
	private static boolean checkName(String value, boolean kana, String maxKey, String emptyCode, String charCode, String lengthCode) {
		if (!isNotEmpty(value)) {
			return fail(emptyCode);
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Kana fields take U+30A1 to U+30F6 and U+30FC only, so hiragana and half-width kana
			// fail. A character MS932 cannot encode becomes one replacement byte and fails the
			// kanji check.
			boolean allowed = kana ? c >= '\u30a1' && c <= '\u30f6' || c == '\u30fc' : byteLength(String.valueOf(c)) == 2;
			if (!allowed) {
				return fail(charCode);
			}
		}
		if (byteLength(value) > ResourceStore.getDefinitionInt(App.instance, maxKey)) {
			return fail(lengthCode);
		}
		return true;
	}

	private static boolean checkPassword(String password, String emptyCode, String charCode, String lengthCode) {
		if (!hasValue(password)) {
			return fail(emptyCode);
		}
		if (!isValidPasswordChars(password)) {
			return fail(charCode);
		}
		// The password length counts chars, inclusive, between the two definitions.
		if (!isLengthInRange(ResourceStore.getDefinitionInt(App.instance, "INCHK_PWD_DIGIT_MIN"), ResourceStore.getDefinitionInt(App.instance, "INCHK_PWD_DIGIT_MAX2"), password)) {
			return fail(lengthCode);
		}
		return true;
	}

	private static boolean checkAutoChargeAmount(String value, int max) {
		if (!isNotEmpty(value)) {
			return fail("KMMZ1D");
		}
		if (!isNumeric(value)) {
			return fail("KMMZ1G");
		}
		// Digits are checked first. "0" passes this test and gets KMMZ1F below, while "01" gets
		// KMMZ4B here.
		if (!hasNoLeadingZero(value)) {
			return fail("KMMZ4B");
		}
		if (Integer.parseInt(value) == 0) {
			return fail("KMMZ1F");
		}
		if (Integer.parseInt(value) > max) {
			return fail("KMMZ1X");
		}
		return true;
	}

	/** Months since year 0, the count getMonthRange and resolveDatePair step through. */
	private static int month(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Year y and zero-based month m give y * 12 + m, so +1 is a month and +12 a year.
		return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
	}

	private static CardDate monthEnd(int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// month / 12 is the year and month % 12 the zero-based month. Day 1 is set first so the
		// actual maximum belongs to that month, 28 or 29 for February.
		calendar.set(month / 12, month % 12, 1);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		return new CardDate(calendar.getTime());
	}
}
