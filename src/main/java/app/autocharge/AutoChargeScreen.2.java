package app.autocharge;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import app.felica.BaseScreen;
import app.felica.InputValidator;
import app.felica.LoginScreen;
import app.felica.FelicaCard;
import app.felica.MessageDialog;
import app.felica.ResourceStore;
import app.felica.ScreenState;
import app.felica.WaonTransaction;

import waon.app.App;

// Screens for downloading WAON value held at the center onto the FeliCa card.
final public class AutoChargeScreen extends BaseScreen {
	public static String[] itemLabels;
	public static String[] itemValues;
	public static String[] itemNotes;
	// Page of the premium product list being retrieved
	public static int pageIndex;
	// Last response table received from the server
	public static Hashtable imageCache = new Hashtable<>();
	// "next_flg" of the last premium product list response
	public static String errorText = "";
	public static String limitBalance = "";
	// Amount held at the center that may be downloaded
	public static String enablePoint;
	// Amount that can be downloaded this time
	public static String holderName;
	// Amount chosen for download
	public static String cardType;

	public static int[] slotCounts = new int[2];
	public static final String[] expiryDisplay = new String[2];

	public final ArrayList amountChoices = new ArrayList<>();
	public final ArrayList digitKeys = new ArrayList<>();

	// Display the download overview: center balance, card balance and downloadable amount
	public final void buildChargeScreen() {
		int header = drawHeader("KDFBZ3");
		int y = offsetOf(header, "KDFSW3") + header;
		y = offsetOf(y, "KDFSW5") + y + 25;
		// Only kinds "02" and "03" have a label; any other kind ends the app before the amounts
		// are drawn.
		if ("02".equals(InputValidator.kind)) {
			y += drawText(0, "\uff77\uff6c\uff9d\uff8d\uff9f\uff70\uff9d\u5408\u8a08\u984d", 0, y);
		} else if (!"03".equals(InputValidator.kind)) {
			InputValidator.showFatalErrorAndExit();
		} else {
			y += drawText(0, "WAON(\uff7e\uff9d\uff80\uff70\u304a\u9810\u304b\u308a\u5206)", 0, y);
		}
		y = drawText(0, InputValidator.formatAmount(enablePoint).concat("\u5186"), 0, y) + y;
		final int balance = FelicaCard.sequenceNumber;
		y = drawText(0, "\u73fe\u5728\u306eWAON\u6b8b\u9ad8", 0, y) + y;
		y = drawText(0, InputValidator.formatAmount(String.valueOf(balance)).concat("\u5186"), 0, y) + y;
		// Downloadable amount: the smallest of the center amount, the per-charge
		// limit and the room left under the card's balance limit
		int chargeLimit = Integer.parseInt(LoginScreen.getParam("T1_CHRG_LMT"));
		final int balanceLimit = Integer.parseInt(LoginScreen.getParam("REM_VAL_LMT"));
		final int available = Integer.parseInt(enablePoint);
		// The downloadable amount is the smallest of the center amount, the per-charge limit and
		// the room under the balance limit. For example, a limit of 50000 and a balance of 45000
		// leave 5000 of room, which caps a charge limit of 49000; a center amount of 3000 then
		// gives 3000.
		final int room = balanceLimit - balance;
		if (room < chargeLimit) {
			chargeLimit = room;
		}
		// holderName holds this capped amount, and the action and input screens read it later
		// instead of recomputing it.
		holderName = String.valueOf(available >= chargeLimit ? chargeLimit : available);
		y = drawText(0, "\u4eca\u56de\uff80\uff9e\uff73\uff9d\uff9b\uff70\uff84\uff9e\u53ef\u80fd\u984d", 0, y) + y;
		drawText(0, InputValidator.formatAmount(holderName).concat("\u5186"), 0, y);

		addButton(1, "KDFMW2");
		addButton(2, "KDFMW4");
		addButton(3, "KDFMW6");
		addButton(0, "KDFM0I");
		screenMode = 1;
		addNavButton("\u623b\u308b", "");
	}

	public final void handleInputAction( int action) {
		if (action == 0) {
			goBack();
			return;
		}
		if (action == 1) {
			String amount = holderName;
			String chargeType = InputValidator.kind;
			if (Integer.parseInt(amount) <= 0) {
				InputValidator
						.showMessage("KMMZ61");
				return;
			}
			// Download the whole downloadable amount
			cardType = holderName;
			androidx.lifecycle.m_2.h("KMGW01");
			return;
		}
		if (action == 2) {
			String amount = holderName;
			String chargeType = InputValidator.kind;
			if (Integer.parseInt(amount) <= 0) {
				InputValidator
						.showMessage("KMMZ61");
				return;
			}
			final String amount2 = holderName;
			final String permitsPath = ResourceStore.permitsPath;
			final int chargeableAmount = ResourceStore.getDefinitionInt(
					App.instance, "DL_ENABLE_VALUE_UNIT");
			// Less than one download unit
			if (Integer.parseInt(amount2) < chargeableAmount) {
				InputValidator
						.showMessage("KMMZ6A");
				return;
			}
			androidx.lifecycle.m_2.h("KMGW03");
			return;
		}
		if (action == 3) {
			String amount = enablePoint;
			String chargeType = InputValidator.kind;
			if (Integer.parseInt(amount) <= 0) {
				InputValidator
						.showMessage("KMMZ62");
				return;
			}
			ScreenState state = new ScreenState();
			state.count = 0;
			state.enabled = true;
			pageIndex = 0;
			// Last page that was shown successfully
			int lastPage = -1;
			// Fetch the premium product list page by page
			while (pageIndex != -1) {
				state.put("page_no", "" + pageIndex);
				int result = WaonTransaction.executeWithRetry("30150", state);
				if (result == 0) {
					imageCache = WaonTransaction.savedResponse;
					// The first name and the first amount must both be present, otherwise the list
					// is treated as empty and fetching stops.
					if (imageCache.get("premium_pro_name_0") == null
							|| imageCache.get("dl_enable_point_0") == null) {
						InputValidator
								.showMessage("KMMZ62");
						pageIndex = -1;
						return;
					}
					lastPage = pageIndex;
					androidx.lifecycle.m_2.h("KMGW10");
					// Once the screen reports it has finished, the loop stops even if more pages
					// exist.
					if (BaseScreen.finished)
						pageIndex = -1;
					continue;
				}
				if (result == -1) {
					pageIndex = -1;
					showError();
					continue;
				}
				// If no page was shown yet, lastPage is still -1, so -3 ends the loop.
				if (result == -3)
					// Go back to the last page that was shown
					pageIndex = lastPage;
			}
		}
	}

	// Display the download confirmation screen
	public final void showConfirmScreen() {
		// When checkCardLocked returns 8001, the error is shown and no part of the screen is
		// built.
		if (FelicaCard.checkCardLocked(true) == 8001) {
			showError();
			return;
		}
		int header = drawHeader("KDFBZ3");
		int y = offsetOf(header, "KDFSW1") + header + 25;
		y = drawText(0, "\uff80\uff9e\uff73\uff9d\uff9b\uff70\uff84\uff9e\u984d", 0, y) + y;
		y = drawText(0, InputValidator.formatAmount(cardType).concat("\u5186"), 0, y) + y;
		// Card balance after the download
		final String balanceAfter = String.valueOf(Integer.parseInt(cardType)
				+ FelicaCard.sequenceNumber);
		y = drawText(0, "\u53d7\u53d6\u5f8cWAON\u6b8b\u9ad8", 0, y) + y;
		y = drawText(0, InputValidator.formatAmount(balanceAfter).concat("\u5186"), 0, y) + y + 25;
		drawLabel(1, "KDFC03", screenWidth() / 2, y);

		addButton(0, "KDFM0I");
		screenMode = 1;
		addNavButton("\u623b\u308b", "");
	}

	// Execute the download
	public final void executeCharge( int action) {
		if (action == 0) {
			goBack();
			return;
		}
		if (action == 1) {
			ScreenState state = new ScreenState();
			state.count = 2;
			state.enabled = true;
			// The request is locked, and the 30120 request carries both the chosen amount and the
			// center amount.
			state.setLocked(true);
			state.put("dl_point", cardType);
			state.put("dl_enable_point",
					enablePoint);
			int result = WaonTransaction.execute("30120", state);
			if (result == 0) {
				new MessageDialog(100, title)
						.show();
				return;
			}
			if (result == -1) {
				showError();
				return;
			}
			// A result of -3 leaves the screen as it is, and -4 leaves with "LEAVE". Any other
			// result does nothing.
			if (result == -3) {
			} else if (result == -4) {
				androidx.lifecycle.m_2.f("LEAVE");
			}
		}

	}

	// Display the download amount input screen
	public final void showAmountInputScreen() {
		if (FelicaCard.checkCardLocked(true) == 8001) {
			showError();
			return;
		}
		int header = drawHeader("KDFBZ3");
		int y = offsetOf(header, "KDFSW0") + header + 25;
		if ("02".equals(InputValidator.kind)) {
			y += drawText(0, "\uff77\uff6c\uff9d\uff8d\uff9f\uff70\uff9d\u5408\u8a08\u984d", 0, y);
		} else if (!"03".equals(InputValidator.kind)) {
			InputValidator.showFatalErrorAndExit();
		} else {
			y += drawText(0, "WAON(\uff7e\uff9d\uff80\uff70\u304a\u9810\u304b\u308a\u5206)", 0, y);
		}
		y = drawText(0, InputValidator.formatAmount(enablePoint).concat("\u5186"), 0, y) + y;
		final String balance = String.valueOf(FelicaCard.sequenceNumber);
		y = drawText(0, "\u73fe\u5728\u306eWAON\u6b8b\u9ad8", 0, y) + y;
		y = drawText(0, InputValidator.formatAmount(balance).concat("\u5186"), 0, y) + y;
		final int balanceLimit = ResourceStore.getDefinitionInt(App.instance,
				"DL_ENABLE_VALUE_UNIT");
		// Downloadable amount rounded down to the download unit
		final String downloadable = String.valueOf(Integer.parseInt(holderName)
				/ balanceLimit * balanceLimit);
		y = drawText(0, "\u4eca\u56de\uff80\uff9e\uff73\uff9d\uff9b\uff70\uff84\uff9e\u53ef\u80fd\u984d", 0, y) + y;
		final int listBottom = drawText(0, InputValidator.formatAmount(downloadable)
				.concat("\u5186"), 0, y) + y;
		final int inputY = listBottom + 25;
		drawText(0, "\uff80\uff9e\uff73\uff9d\uff9b\uff70\uff84\uff9e\u984d", 0, inputY);
		drawInput(2, "", 0, 1, 130, inputY, 70,
				ResourceStore.getDefinitionInt(App.instance,
						"INCHK_WAONDOWN_DIGIT_MAX"));
		// The entered number is in hundreds of yen
		drawText(0, "00\u5186", 210, listBottom + 27);

		addButton(1, "KDFM0O");
		addButton(0, "KDFM0I");
		screenMode = 2;
		addNavButton("\u623b\u308b", "");
	}

	// Validate the entered download amount
	public final void confirmAmountInput( int action) {
		if (action == 0) {
			goBack();
			return;
		}
		if (action == 1) {
			String text = fieldText(2);
			int totalCost = Integer.parseInt(holderName);
			if (!InputValidator.isPresent(text)) {
				InputValidator
						.showMessage("KMMZ63");
				return;
			}
			if (!InputValidator.isDigits(text)) {
				InputValidator
						.showMessage("KMMZ64");
				return;
			}
			if (!InputValidator.hasNoLeadingZero(text)) {
				InputValidator
						.showMessage("KMMZ4B");
				return;
			}
			final String permitsPath = ResourceStore.permitsPath;
			if (!InputValidator.isByteLengthInRange(1,
					ResourceStore.getDefinitionInt(App.instance,
							"INCHK_WAONDOWN_DIGIT_MAX"), text)) {
				InputValidator
						.showMessage("KMMZ65");
				return;
			}
			final int value = Integer.parseInt(text);
			// The entered number counts download units, so 5 with a unit of 100 means 500.
			final int charged = value
					* ResourceStore.getDefinitionInt(App.instance,
							"DL_ENABLE_VALUE_UNIT");
			// Zero units cannot be downloaded and are rejected before the limit checks.
			if (charged == 0) {
				InputValidator
						.showMessage("KMMZ66");
				return;
			}
			// The checks run in order: the downloadable amount, then the per-charge limit, then
			// canAfford. Only the first failing check shows its message.
			if (charged > totalCost) {
				InputValidator
						.showMessage("KMMZ67");
				return;
			}
			if (charged > Integer.parseInt(LoginScreen
					.getParam("T1_CHRG_LMT"))) {
				InputValidator
						.showMessage("KMMZ68");
				return;
			}
			if (!InputValidator.canAfford(charged)) {
				InputValidator
						.showMessage("KMMZ69");
				return;
			}
			// This repeats the value times unit computed above, reading the same field, so
			// cardType equals charged.
			final int installedAppVersion = Integer.parseInt(fieldText(2));
			cardType = ""
					+ installedAppVersion
					* ResourceStore.getDefinitionInt(App.instance,
							"DL_ENABLE_VALUE_UNIT");
			androidx.lifecycle.m_2.h("KMGW01");
		}
	}

	// Display the premium product list of the current page
	public final void showResultList() {
		// next_flg comes from the last fetched page, and it decides below which paging buttons
		// appear.
		errorText = (String) imageCache.get("next_flg");
		int header = drawHeader("KDFBZ3");
		int y = offsetOf(header, "KDFSW4") + header;
		y = offsetOf(y, "KDFBZ1") + y;
		final Hashtable table = imageCache;
		final String permitsPath = ResourceStore.permitsPath;
		final int count = ResourceStore.getDefinitionInt(App.instance,
				"CENTER_TRADE_DISP_NUM");
		final String[] names = new String[count];
		final String[] values = new String[count];
		int k;
		try {
			k = 0;
			// Collect entries up to the first missing one
			for (int i = 0; i < count; i++) {
				names[i] = (String) table.get("premium_pro_name_" + i);
				values[i] = InputValidator.formatAmount((String) table.get("dl_enable_point_"
						+ i));
				// k counts entries only up to the first gap. Later entries are never drawn, even
				// if present.
				if (values[i] == null || names[i] == null)
					break;
				k++;
			}
			for (int i = 0; i < k; i++) {
				int size = drawText(0, names[i], 0, y);
				y += size;
				size = drawText(0, values[i] + "\u5186", 0,
						y);
				y += size;
				y += offsetOf(y, "KDFBZ1");
			}
		} catch (Exception ex) {
		}
		// "0": no next page
		if (errorText.equals("0")) {
			if (pageIndex == 0) {
				screenMode = 0;
				addButton(0, "KDFM00");
			} else {
				screenMode = 2;
				addButton(2, "KDFM0C");
				addButton(0, "KDFM00");
			}
		}
		else {
			screenMode = 1;
			addButton(1, "KDFM09");
			if (pageIndex == 0) {
				addButton(0, "KDFM00");
			} else {
				addButton(2, "KDFM0C");
				addButton(0, "KDFM00");
			}
		}
		addNavButton("\uff92\uff86\uff6d\uff70",
				"");
	}

	// Display the list of amounts up to the balance limit
	public final void showAmountList( int action) {
		// Options step by 1000 up to 1000 below the balance limit. A limit of 10000 gives 9000 and
		// nine options, and fewer than three options ends the app.
		final int balance = Integer.parseInt(LoginScreen
				.getParam("REM_VAL_LMT")) - 1000;
		final int size = balance / 1000;
		if (size < 3)
			InputValidator
					.showFatalErrorAndExit();
		final String chargeTexts[][] = buildAmountOptions(size);
		final boolean isSelected[] = new boolean[chargeTexts[1].length];
		// The first option starts selected and all others start cleared.
		isSelected[0] = true;
		for (int i = 1; i < isSelected.length; i++)
			isSelected[i] = false;
		showList(3, chargeTexts[0], chargeTexts[1],
				chargeTexts[2],
				3,
				2, action,
				150,
				isSelected, 2);
	}

	// Display the list of amounts up to the auto charge limit
	public final void showAcAmountList( int action) {
		final int balance = Integer.parseInt(LoginScreen
				.getParam("T1_AC_LMT"));
		// Here the options run up to the auto charge limit itself, with no 1000 held back.
		final int size = balance / 1000;
		if (size < 3)
			InputValidator
					.showFatalErrorAndExit();
		final String chargeTexts[][] = buildAmountOptions(size);
		final boolean isSelected[] = new boolean[chargeTexts[1].length];
		isSelected[0] = true;
		for (int i = 1; i < isSelected.length; i++)
			isSelected[i] = false;
		showList(5, chargeTexts[0], chargeTexts[1],
				chargeTexts[2],
				3,
				2, action,
				150,
				isSelected, 2);
	}

	// Display a list of two-digit years from the current year through ten years ahead
	public final void showYearPicker(int type, int action) {
		final String[] YearPicker = new String[11];
		final Calendar cal = Calendar.getInstance();
		// Field 1 is Calendar.YEAR, and substring(2) keeps its last two digits. The list holds the
		// current year and the ten years after it, eleven entries in all.
		YearPicker[0] = String.valueOf(cal.get(1)).substring(2);
		for (int i = 1; i < 11; i++) {
			cal.add(1, 1);
			YearPicker[i] = String.valueOf(cal.get(1)).substring(2);
		}
		showList(type, YearPicker, YearPicker, null, 1, 143,
				action, 85,
				new boolean[11], 0);
	}

}
