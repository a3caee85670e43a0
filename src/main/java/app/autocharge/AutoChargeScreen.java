/*
 * Runs the charge section of a WAON app: the charge menu, credit charge, point charge, download of
 * value held at the center, and auto-charge registration, change and release with their card
 * authentication. The constructor maps a screen id to one builder, which draws headers, texts,
 * inputs, lists and menu items; handleAction routes each pressed action id by the same screen id
 * to validation and a WaonTransaction call. Requests that change value or settings go through
 * execute, while card checks, authentication and lookups go through executeWithRetry. A 0 result
 * usually opens the next screen id through openAutoChargeScreen, -1 returns home or to the menu,
 * and -4 opens the WAON screen with "LEAVE". State crosses screens only through static fields
 * (amount, flags, enablePoint, downloadableAmount, downloadAmount, pageIndex, productPage,
 * cardFields), so each screen relies on the one before it having filled them.
 */
package app.autocharge;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import android.graphics.BitmapFactory;
import android.widget.EditText;

import app.felica.Base64Codec;
import app.felica.BaseScreen;
import app.felica.EmojiGridTask;
import app.felica.FelicaCard;
import app.felica.InputValidator;
import app.felica.LoginScreen;
import app.felica.MessageDialog;
import app.felica.ResourceStore;
import app.felica.ScreenState;
import app.felica.ViewBuilderTask;
import app.felica.WaonTransaction;

import waon.app.App;

/**
 * AutoChargeScreen - 自動チャージ画面
 */
public final class AutoChargeScreen extends BaseScreen {

    public static String[] optionLabels;

    /**
     * Amount shared by a charge entry screen and its confirmation. KMG200 stores the typed
     * thousands and then the yen value that KMG201 sends as charge_val. KMGA00 stores the point
     * count that KMGA01 shows and sends.
     */
    public static String amount = "";

    /**
     * The two point values from InputValidator.readPoints, filled by showBalance. Their sum is the
     * most points KMGA00 accepts and the base of the after-charge point balance on KMGA01.
     */
    public static int[] flags = new int[2];

    /**
     * The reserve1 and reserve2 values of the 03160 response. handleOption stores them and
     * showAutoChargeMenu draws them as two lines.
     */
    public static final String[] expiryDisplay = new String[2];

    /**
     * Set by showNotice on KMG510 from FelicaCard.recordNineValueA. The same instance reads it
     * after the 05110 or 05150 call, opening KMG512 when it is true and KMG511 otherwise.
     */
    public boolean enabled;

	// Screens for downloading WAON value held at the center onto the FeliCa card.
	public static String[] itemLabels;
	public static String[] itemValues;
	public static String[] itemNotes;
	// Page of the premium product list being retrieved
	public static int pageIndex;
	// Last response table received from the server
	public static Hashtable productPage = new Hashtable<>();
	// "next_flg" of the last premium product list response
	public static String nextFlag = "";
	public static String limitBalance = "";
	// Amount held at the center that may be downloaded
	public static String enablePoint;
	// Amount that can be downloaded this time
	public static String downloadableAmount;
	// Amount chosen for download
	public static String downloadAmount;

	public static int[] slotCounts = new int[2];

	public final ArrayList amountChoices = new ArrayList<>();
	public final ArrayList digitKeys = new ArrayList<>();

   /**
    * Filled by KMG531 from the 03130 response keys emoji_character_0 to 9 and emoji_image_0 to 9.
    * A pair with a null member is left out of the KMG508 grid.
    */
   public static String[] emojiCharacters;
   public static String[] emojiImages;
   /**
    * Card and setting values carried from card entry to the final request. In the 16-slot layout
    * (kind "02" and KMG521), slot 1 is the card number, 2 and 3 the expiry month and year, 4 the
    * security code, 8 to 11 the two tels and their types, 12 the starting screen, 13 and 14 the
    * send types, and 15 the chosen type. Kind "03" uses 13 slots with the tel number in slot 0.
    * Slots 5 to 7 hold the setting, threshold and amount. KMG600 replaces the array with three
    * slots.
    */
   public static String[] cardFields;

    // Emoji code picker (KMG508): the picked bitmaps and their labels, kept in pairs, and the
    // field that shows the picks.
    public final ArrayList selectedBitmaps = new ArrayList();
    public final ArrayList selectedLabels = new ArrayList();
    public EditText inputField;

    // Builds the layout of the screen selected by the given id.
    public AutoChargeScreen(String id) {
        // super receives the raw id, including "START". Only this.screenId is used for dispatch.
        super(id);
        // "START" opens the KMGZ04 charge menu. Every other id is used as the screen id directly.
        if (id == "START") {
            this.screenId = "KMGZ04";
        } else {
            this.screenId = id;
        }

        // One builder per screen id.
        if (this.screenId == "KMGZ04") {
            // The ids tested in the branches below do not overlap, so a known id runs exactly one
            // builder and an unknown id runs none.
            this.showChargeMenu();
        }

        if (this.screenId == "KMG200") {
            this.showCreditAmount();
        }

        if (this.screenId == "KMG201") {
            this.showCreditConfirm();
        }

        if (this.screenId == "KMG500") {
            this.showAutoChargeMenu();
        }

        if (this.screenId == "KMG501" || this.screenId == "KMG510") {
            this.showNotice();
        }

        if (this.screenId == "KMG502" || this.screenId == "KMG521") {
            this.showCardEntry();
        }

        if (this.screenId == "KMG507") {
            this.showCreditRules();
        }

        if (this.screenId == "KMG508") {
            this.showEmojiEntry();
        }

        if (this.screenId == "KMG531") {
            this.showCodeDestination();
        }

        if (this.screenId == "KMG532") {
            this.showCodeEntry();
        }

        if (this.screenId == "KMGW00") {
            this.buildChargeScreen();
        }

        if (this.screenId == "KMGW01") {
            this.showConfirmScreen();
        }

        if (this.screenId == "KMGW03") {
            this.showAmountInputScreen();
        }

        if (this.screenId == "KMGW10") {
            this.showResultList();
        }

        if (this.screenId == "KMGA00") {
            this.showBalance();
        }

        if (this.screenId == "KMGA01") {
            // KMGA01 passes the amount and flags that KMGA00 and showBalance stored, so it only
            // shows correct values when opened after them.
            this.showChargeResult(amount, flags);
        }

        if (this.screenId == "KMG503" || this.screenId == "KMG522" || this.screenId == "KMG600") {
            // KMG503, KMG522 and KMG600 share one settings form, so handleAction reads the same
            // input ids 2 to 6 for all three.
            this.showChargeSettings();
        }

        if (this.screenId == "KMG505" || this.screenId == "KMG524") {
            // KMG505 and KMG524 read cardFields in its long layout, using slots 1 to 7.
            this.showAutoChargeInfo(cardFields);
        }

        if (this.screenId == "KMG601") {
            // KMG601 reads the three-slot cardFields that the KMG600 handler builds.
            this.showAutoChargeConfirm(cardFields);
        }

        // Completion screens are the fixed mode-100 dialogs.
        if (this.screenId == "KMG202" || this.screenId == "KMG506" || this.screenId == "KMG511"
                || this.screenId == "KMG512" || this.screenId == "KMG525" || this.screenId == "KMG602"
                || this.screenId == "KMGA02") {
            // Mode 100 with the screen id shows that screen's completion message. No layout is
            // drawn, and handleAction has no branch for these ids.
            androidx.lifecycle.AppHelpers.showMessage(100, this.screenId);
        }
    }

    /**
     * Returns three parallel arrays: labels, codes and texts. The first entry is "ANY" for free
     * entry, then each fixed step of 1, 3, 5, 10, 20 and 30 thousand yen strictly below maxLimit,
     * then maxLimit itself. For maxLimit 10 the codes are ANY, 1, 3, 5, 10; for maxLimit 3 they
     * are ANY, 1, 3. Codes are in thousands of yen, and callers append "000" when sending.
     */
    public static String[][] buildAmountOptions(int maxLimit) {
        String[] all = { "金額指定", " 1,000円", " 3,000円",
               " 5,000円", "10,000円", "20,000円",
               "30,000円",
               InputValidator.formatAmount(String.valueOf(maxLimit * 1000)).concat("円") };
        // A one-digit maxLimit gives a shorter label, so it gets one leading space, padded as the
        // fixed labels " 1,000円" to " 5,000円" are.
        if (maxLimit < 10) {
            all[7] = " " + all[7];
        }
        String[] values = { "ANY", "1", "3", "5", "10", "20", "30", String.valueOf(maxLimit) };
        // count starts at 2 for the ANY and maxLimit entries. The loop adds one for each fixed
        // step below maxLimit and stops before index 7, so a maxLimit above 30 adds at most six.
        int count = 2;
        int i = 1;
        while (i < all.length - 1 && Integer.parseInt(values[i]) < maxLimit) {
            count++;
            i++;
        }
        String[] labels = new String[count];
        String[] codes = new String[count];
        String[] texts = new String[count];
        labels[0] = all[0];
        codes[0] = values[0];
        texts[0] = "金額指定（1,000円単位）";
        // The maxLimit entry always goes last. When it equals a fixed step, the loop has already
        // excluded that step, so it is not listed twice.
        labels[count - 1] = all[7];
        codes[count - 1] = values[7];
        texts[count - 1] = all[7];
        if (count > 2) {
            int k = 1;
            while (k < count - 1) {
                labels[k] = all[k];
                codes[k] = values[k];
                texts[k] = all[k];
                k++;
            }
        }
        return new String[][] { labels, codes, texts };
    }

    /**
     * Shows the registration summary for KMG505 and KMG524. It draws the card number masked except
     * its last four digits, the expiry as month/year, and then either the threshold and amount or
     * the off text.
     */
    public final void showAutoChargeInfo(String[] config) {
        String[] state = { "", "" };
        // If a lookup throws, the remaining texts stay empty and the screen still draws.
        try {
            state[0] = ResourceStore.getDefinition(App.instance, "AUTOCHARGE_OFF_STR");
            state[1] = ResourceStore.getDefinition(App.instance, "AUTOCHARGE_ON_STR");
        } catch (Exception ex) {}
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS55") + 25;
        y += drawText(0, "ｸﾚｼﾞｯﾄｶｰﾄﾞ番号", 0, y);
        // config[1] must hold at least 16 characters. Characters 13 to 16 are shown after twelve
        // asterisks.
        y += drawText(0, "************" + config[1].substring(12, 16), 0, y) + 25;
        y += drawText(0, "有効期限", 0, y);
        y += drawText(0, config[2] + "/" + config[3], 0, y) + 25;
        // config[5] is the off/on code from input 2. When it is on, config[6] and config[7] are
        // thousands from the settings form, so "3" shows as 3,000円.
        if (InputValidator.isAutoChargeOn(config[5])) {
            y += drawText(0, "ｵｰﾄﾁｬｰｼﾞ設定条件", 0, y);
            y += drawText(0, androidx.lifecycle.AppHelpers.concat(new StringBuilder(), config[6],
                    ",000円を下回った場合"), 0, y);
            y += drawText(0, androidx.lifecycle.AppHelpers.concat(new StringBuilder(), config[7],
                    ",000円をｵｰﾄﾁｬｰｼﾞする"), 0, y);
        } else {
            y += drawText(0, "ｵｰﾄﾁｬｰｼﾞ設定を" + state[0], 0, y) + 25;
        }
        // Button 1 makes handleAction send 02180, 02160 or 03180, depending on screen and kind.
        drawButton(1, "KDFC00", getWidth() / 2, y + 25);
        focusId = 1;
        setMenuItem(0, "KDFM0I");
        setBackButton("戻る", "");
    }

    /**
     * Draws the settings form shared by KMG503, KMG522 and KMG600. Option list 2 chooses off or
     * on. List 3 with free input 4 gives the threshold, and list 5 with free input 6 gives the
     * charge amount, both in thousands of yen as handleAction reads them.
     */
    public final void showChargeSettings() {
        String enableStr;
        String disableStr;
        String enableCode;
        String disableCode;
        boolean limited;
        // Lock code 8001 leaves to the menu before anything is drawn.
        if (FelicaCard.checkCardLocked(true) == 8001) { returnToMenu(); return; }
        enableStr = "";
        disableStr = "";
        enableCode = "";
        disableCode = "";
        limited = false;
        // The definitions and the card value are read in one try. An exception keeps the empty
        // labels and codes and limited false.
        try {
            disableStr = ResourceStore.getDefinition(App.instance, "AUTOCHARGE_OFF_STR");
            enableStr  = ResourceStore.getDefinition(App.instance, "AUTOCHARGE_ON_STR");
            disableCode = "" + ResourceStore.getDefinitionInt(App.instance, "AUTOCHARGE_OFF_CODE");
            enableCode  = "" + ResourceStore.getDefinitionInt(App.instance, "AUTOCHARGE_ON_CODE");
            // A nonzero recordNineValueA passes 2 instead of 1 to drawOptionList. showNotice reads
            // the same value as auto-charge being on.
            limited = (FelicaCard.recordNineValueA != 0);
        } catch (Exception ex) {}
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS60") + 25;
        drawText(0, "ｵｰﾄﾁｬｰｼﾞ設定", 0, y);
        // The option codes are the decimal strings of the off and on definition codes.
        // handleAction stores the chosen one in cardFields, and isAutoChargeOn later tests it.
        int listY = y + drawOptionList(2, new String[] { disableStr, enableStr },
                new String[] { disableCode, enableCode }, null,
                limited ? 2 : 1, 140, y, 173, new boolean[] { false, true }, 9);
        drawText(0, "WAON残高が", 0, listY + 25);
        // Rows below the option list are placed from listY: the threshold row at +50 and the
        // charge-amount row at +125, with the sentence texts between them.
        int amountY = listY + 50;
        showAmountList(amountY);
        drawInput(4, "", 0, 1, 160, amountY, 55, 2);
        drawText(0, ",000円", 220, amountY);
        drawText(0, "を下回った場合", 0, listY + 75);
        int chargeY = listY + 125;
        showAcAmountList(chargeY);
        drawInput(6, "", 0, 1, 160, chargeY, 55, 2);
        drawText(0, ",000円", 220, chargeY);
        drawText(0, "をｵｰﾄﾁｬｰｼﾞする。", 0, listY + 150);
        setMenuItem(1, "KDFM0O");
        setMenuItem(0, "KDFM0I");
        focusId = 2;
        setBackButton("戻る", "");
    }

    /**
     * The KMG601 summary, showing only the setting, threshold and amount from slots 0 to 2 of the
     * three-slot cardFields that KMG600 fills.
     */
    public final void showAutoChargeConfirm(String[] config) {
        String[] state = { "", "" };
        try {
            state[0] = ResourceStore.getDefinition(App.instance, "AUTOCHARGE_OFF_STR");
            state[1] = ResourceStore.getDefinition(App.instance, "AUTOCHARGE_ON_STR");
        } catch (Exception ex) {}
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS55") + 25;
        if (InputValidator.isAutoChargeOn(config[0])) {
            y += drawText(0, "ｵｰﾄﾁｬｰｼﾞ設定条件", 0, y);
            y += drawText(0, androidx.lifecycle.AppHelpers.concat(new StringBuilder(), config[1],
                    ",000円を下回った場合"), 0, y);
            y += drawText(0, androidx.lifecycle.AppHelpers.concat(new StringBuilder(), config[2],
                    ",000円をｵｰﾄﾁｬｰｼﾞする"), 0, y);
        } else {
            y += drawText(0, "ｵｰﾄﾁｬｰｼﾞ設定を" + state[0], 0, y) + 25;
        }
        drawButton(1, "KDFC00", getWidth() / 2, y + 25);
        setMenuItem(0, "KDFM0I");
        focusId = 1;
        setBackButton("戻る", "");
    }

    /**
     * Point-charge entry for KMGA00. It shows the card balance and the point balance, then input 3
     * for the points to charge.
     */
    public final void showBalance() {
        if (FelicaCard.checkCardLocked(true) == 8001) { returnToMenu(); return; }
        // Without a linked card, MSG_KMMZ42 is shown and the screen finishes without drawing.
        if (!InputValidator.isCardLinked()) {
            new MessageDialog(1, ResourceStore.getLabel("MSG_KMMZ42")).show();
            finishScreen();
            return;
        }
        // flags is stored as a static because KMGA00's limit check and KMGA01's result both read
        // it after this screen is built.
        flags = InputValidator.readPoints();
        String value1 = String.valueOf(FelicaCard.balance);
        String value2 = String.valueOf(flags[0] + flags[1]);
        // Both values are drawn at the width of the point label plus 5, so they start in one
        // column to the right of the labels.
        int offset = getTextWidth(0, "WAONﾎﾟｲﾝﾄ残高");
        offset += 5;
        int y = drawHeader("KDFBZ3") + 25;
        y += drawText(0, "WAON残高", 0, y);
        y += drawText(0, InputValidator.formatAmount(value1).concat("円"), offset, y);
        y += drawText(0, "WAONﾎﾟｲﾝﾄ残高", 0, y);
        y += drawText(0, InputValidator.formatAmount(value2).concat("ﾎﾟｲﾝﾄ"), offset, y);
        y += drawMessage(y, "KDFBZ0");
        y += drawMessage(y, "KDFSA0") + 25;
        drawText(0, "ﾁｬｰｼﾞﾎﾟｲﾝﾄ", 0, y);
        drawInput(3, "", 0, 1, 135, y, 100, 6);
        // drawText returns the row height, so the KDFSA3 note goes 25 below the row of input 3.
        drawMessage(drawText(0, "ﾎﾟｲﾝﾄ", 240, y) + y + 25, "KDFSA3");
        setMenuItem(1, "KDFM0O");
        setMenuItem(2, "KDFMA0");
        setMenuItem(0, "KDFM0I");
        focusId = 3;
        setBackButton("戻る", "");
    }

    /**
     * Points convert one to one into yen. The new balance is the card balance plus the points, and
     * the points left are the flags sum minus them. With 500 points, a balance of 1,200 and flags
     * summing to 700, this shows 1,700 yen and 200 points.
     */
    public final void showChargeResult(String chargeAmount, int[] expiryFlags) {
        String chargeStr;
        String balanceStr;
        if (FelicaCard.checkCardLocked(true) == 8001) { returnToMenu(); return; }
        amount = chargeAmount;
        int previousBalance = FelicaCard.balance;
        flags = expiryFlags;
        // chargeAmount must be a decimal string, which KMGA00 checked before opening this screen.
        chargeStr = String.valueOf(Integer.parseInt(chargeAmount) + previousBalance);
        balanceStr = String.valueOf(flags[0] + flags[1] - Integer.parseInt(chargeAmount));
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS21") + 25;
        y += drawText(0, "ﾁｬｰｼﾞﾎﾟｲﾝﾄ数", 0, y);
        y += drawText(0, InputValidator.formatAmount(amount).concat("ﾎﾟｲﾝﾄ"), 0, y);
        y += drawText(0, "ﾁｬｰｼﾞ後WAONﾎﾟｲﾝﾄ残高", 0, y);
        y += drawText(0, InputValidator.formatAmount(balanceStr).concat("ﾎﾟｲﾝﾄ"), 0, y);
        y += drawText(0, "ﾁｬｰｼﾞ後WAON残高", 0, y);
        y += drawText(0, InputValidator.formatAmount(chargeStr).concat("円"), 0, y);
        drawButton(1, "KDFC20", getWidth() / 2, y + 25);
        setMenuItem(0, "KDFM0I");
        focusId = 1;
        setBackButton("戻る", "");
    }

    /**
     * Handles the KMGZ04 menu. For kind "03", items 2 to 4 become 3, 5 and 6, so both kinds reach
     * the same case for the same key: KDFMd3 is 3, KDFMd6 is 5 and KDFMd9 is 6 in either layout.
     */
    public final void handleOption(int option) {
        // kind "03" shifts the menu numbering
        if ("03".equals(InputValidator.kind)) {
            if (option == 2) { option++; }
            else if (option == 3 || option == 4) { option += 2; }
        }
        // Option 0 returns to the menu. No case matches 0, so the switch then does nothing.
        if (option == 0) returnToMenu();
        switch (option) {
            case 1:
                // Credit charge is refused when the room under REM_VAL_LMT is below 1,000 yen, the
                // smallest KMG200 step. A limit of 50,000 with a balance of 49,500 leaves 500, so
                // KMMZ6Y is shown.
                if (Integer.parseInt(LoginScreen.getParam("REM_VAL_LMT")) - FelicaCard.balance < 1000) {
                    InputValidator.showMessage("KMMZ6Y");
                    return;
                }
                androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG200");
                break;
            case 2:
                androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMGA00");
                break;
            case 3: {
                ScreenState ctx = new ScreenState();
                ctx.count = 0;
                ctx.enabled = true;
                ctx.setLocked(true);
                // 30110 returns dl_enable_point_0, the amount held at the center, which
                // buildChargeScreen reads as enablePoint. Results other than 0 and -1 stay on the
                // menu.
                int ret = WaonTransaction.executeWithRetry("30110", ctx);
                if (ret == 0) {
                    enablePoint = (String) WaonTransaction.savedResponse.get("dl_enable_point_0");
                    androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMGW00");
                } else if (ret == -1) {
                    returnToMenu();
                }
                break;
            }
            case 4: {
                if (!InputValidator.isCardLinked()) {
                    new MessageDialog(1, ResourceStore.getLabel("MSG_KMMZ42")).show();
                    finishScreen();
                    return;
                }
                ScreenState ctx = new ScreenState();
                ctx.count = 0;
                ctx.enabled = true;
                ctx.setLocked(true);
                // 09110 supplies the downloadable and nearest points for PointScreen. This is the
                // same request KMGA00 action 2 sends.
                int ret = WaonTransaction.executeWithRetry("09110", ctx);
                if (ret == 0) {
                    Hashtable result = WaonTransaction.savedResponse;
                    new PointScreen((String) result.get("dl_enable_point_0"),
                            (String) result.get("dl_nearest_point")).show();
                    MessageDialog.lastAreaId = "KDFBZ3";
                } else if (ret == -1) {
                    returnToMenu();
                }
                break;
            }
            case 5:
                androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG501");
                break;
            case 6: {
                ScreenState ctx = new ScreenState();
                ctx.count = 0;
                ctx.enabled = true;
                // 03160 is sent without setLocked. On success, reserve1 and reserve2 fill
                // expiryDisplay before KMG500 opens, and the return skips the break.
                int ret = WaonTransaction.executeWithRetry("03160", ctx);
                if (ret == 0) {
                    Hashtable result = WaonTransaction.savedResponse;
                    String reserve1 = (String) result.get("reserve1");
                    String[] display = expiryDisplay;
                    display[0] = reserve1;
                    display[1] = (String) result.get("reserve2");
                    androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG500");
                    return;
                }
                if (ret == -1) {
                    returnToMenu();
                }
                break;
            }
        }
    }

	// Display the download overview: center balance, card balance and downloadable amount
	public final void buildChargeScreen() {
		int header = drawHeader("KDFBZ3");
		// Each message and text adds its height to the running y, so the rows stack in drawing
		// order.
		int y = offsetOf(header, "KDFSW3") + header;
		y = offsetOf(y, "KDFSW5") + y + 25;
		// Kinds "02" and "03" label the center amount differently. Any other kind ends the app
		// through showFatalErrorAndExit.
		if ("02".equals(InputValidator.kind)) {
			y += drawText(0, "\uff77\uff6c\uff9d\uff8d\uff9f\uff70\uff9d\u5408\u8a08\u984d", 0, y);
		} else if (!"03".equals(InputValidator.kind)) {
			InputValidator.showFatalErrorAndExit();
		} else {
			y += drawText(0, "WAON(\uff7e\uff9d\uff80\uff70\u304a\u9810\u304b\u308a\u5206)", 0, y);
		}
		y = drawText(0, InputValidator.formatAmount(enablePoint).concat("\u5186"), 0, y) + y;
		final int balance = FelicaCard.balance;
		y = drawText(0, "\u73fe\u5728\u306eWAON\u6b8b\u9ad8", 0, y) + y;
		y = drawText(0, InputValidator.formatAmount(String.valueOf(balance)).concat("\u5186"), 0, y) + y;
		// Downloadable amount: the smallest of the center amount, the per-charge
		// limit and the room left under the card's balance limit
		int chargeLimit = Integer.parseInt(LoginScreen.getParam("T1_CHRG_LMT"));
		final int balanceLimit = Integer.parseInt(LoginScreen.getParam("REM_VAL_LMT"));
		final int available = Integer.parseInt(enablePoint);
		final int room = balanceLimit - balance;
		// Example: T1_CHRG_LMT 50,000, REM_VAL_LMT 50,000 and a balance of 45,000 give a room of
		// 5,000, which becomes the limit. An enablePoint of 8,000 then yields 5,000, and one of
		// 3,000 yields 3,000. A balance above REM_VAL_LMT makes room negative, so the result is
		// zero or less.
		if (room < chargeLimit) {
			chargeLimit = room;
		}
		// downloadableAmount holds this capped amount, and the action and input screens read it later
		// instead of recomputing it.
		downloadableAmount = String.valueOf(available >= chargeLimit ? chargeLimit : available);
		y = drawText(0, "\u4eca\u56de\uff80\uff9e\uff73\uff9d\uff9b\uff70\uff84\uff9e\u53ef\u80fd\u984d", 0, y) + y;
		drawText(0, InputValidator.formatAmount(downloadableAmount).concat("\u5186"), 0, y);

		// Button 1 downloads everything, button 2 takes an entered amount and button 3 lists
		// premium products, all handled by handleInputAction.
		addButton(1, "KDFMW2");
		addButton(2, "KDFMW4");
		addButton(3, "KDFMW6");
		addButton(0, "KDFM0I");
		focusId = 1;
		addNavButton("\u623b\u308b", "");
	}

	/**
	 * Handles KMGW00. Actions 1 and 2 refuse a downloadable amount of zero or less with KMMZ61,
	 * which happens when the center holds nothing or the balance has no room.
	 */
	public final void handleInputAction( int action) {
		if (action == 0) {
			goBack();
			return;
		}
		if (action == 1) {
			String amount = downloadableAmount;
			if (Integer.parseInt(amount) <= 0) {
				InputValidator
						.showMessage("KMMZ61");
				return;
			}
			// Download the whole downloadable amount
			downloadAmount = downloadableAmount;
			androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMGW01");
			return;
		}
		if (action == 2) {
			String amount = downloadableAmount;
			if (Integer.parseInt(amount) <= 0) {
				InputValidator
						.showMessage("KMMZ61");
				return;
			}
			final String amount2 = downloadableAmount;
			// Action 2 needs at least one DL_ENABLE_VALUE_UNIT, because KMGW03 rounds down to
			// whole units and would otherwise offer nothing.
			final int downloadUnit = ResourceStore.getDefinitionInt(
					App.instance, "DL_ENABLE_VALUE_UNIT");
			// Less than one download unit
			if (Integer.parseInt(amount2) < downloadUnit) {
				InputValidator
						.showMessage("KMMZ6A");
				return;
			}
			androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMGW03");
			return;
		}
		if (action == 3) {
			// The product list is gated on enablePoint rather than the capped amount. KMMZ62 is
			// shown when it is zero or less.
			String amount = enablePoint;
			if (Integer.parseInt(amount) <= 0) {
				InputValidator
						.showMessage("KMMZ62");
				return;
			}
			ScreenState state = new ScreenState();
			state.count = 0;
			state.enabled = true;
			// pageIndex is static so the KMGW10 handlers can move it: next adds one, previous
			// subtracts one and exit sets -1, and each then goes back.
			pageIndex = 0;
			// Last page that was shown successfully
			int lastPage = -1;
			// Fetch the premium product list page by page
			while (pageIndex != -1) {
				state.put("page_no", "" + pageIndex);
				// Each pass asks 30150 for the page that pageIndex names and, on success, shows it
				// in KMGW10. Afterwards the loop fetches whatever page pageIndex then names, and
				// stops at -1.
				int result = WaonTransaction.executeWithRetry("30150", state);
				if (result == 0) {
					productPage = WaonTransaction.savedResponse;
					// A page missing its first product name or amount ends the list with KMMZ62,
					// even when it is a later page.
					if (productPage.get("premium_pro_name_0") == null
							|| productPage.get("dl_enable_point_0") == null) {
						InputValidator
								.showMessage("KMMZ62");
						pageIndex = -1;
						return;
					}
					lastPage = pageIndex;
					androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMGW10");
					// exitRequested set while KMGW10 was up also ends the loop.
					if (BaseScreen.exitRequested)
						pageIndex = -1;
					continue;
				}
				// Result -1 ends the loop and goes home.
				if (result == -1) {
					pageIndex = -1;
					goHome();
					continue;
				}
				// On -3 the page last shown is asked for again. If none was shown yet, lastPage is
				// -1 and the loop ends. Any other result keeps pageIndex, so the same page is
				// requested again.
				if (result == -3)
					// Go back to the last page that was shown
					pageIndex = lastPage;
			}
		}
	}

	// Display the download confirmation screen
	public final void showConfirmScreen() {
		// Lock code 8001 goes home before drawing.
		if (FelicaCard.checkCardLocked(true) == 8001) {
			goHome();
			return;
		}
		int header = drawHeader("KDFBZ3");
		int y = offsetOf(header, "KDFSW1") + header + 25;
		y = drawText(0, "\uff80\uff9e\uff73\uff9d\uff9b\uff70\uff84\uff9e\u984d", 0, y) + y;
		// downloadAmount is either the whole capped amount from KMGW00 or the validated entry from
		// KMGW03. With 3,000 and a balance of 2,000, the next rows show 5,000 yen after the
		// download.
		y = drawText(0, InputValidator.formatAmount(downloadAmount).concat("\u5186"), 0, y) + y;
		// Card balance after the download
		final String balanceAfter = String.valueOf(Integer.parseInt(downloadAmount)
				+ FelicaCard.balance);
		y = drawText(0, "\u53d7\u53d6\u5f8cWAON\u6b8b\u9ad8", 0, y) + y;
		y = drawText(0, InputValidator.formatAmount(balanceAfter).concat("\u5186"), 0, y) + y + 25;
		// Button 1 runs executeCharge action 1 with the downloadAmount shown here.
		addButton(1, "KDFC03", screenWidth() / 2, y);

		addButton(0, "KDFM0I");
		focusId = 1;
		addNavButton("\u623b\u308b", "");
	}

	// Execute the download
	public final void executeCharge( int action) {
		// Handles KMGW01. Action 0 goes back and action 1 sends the download.
		if (action == 0) {
			goBack();
			return;
		}
		if (action == 1) {
			// count is 2, as in the 06110 and 07110 charges, while lookups use 0. dl_point carries
			// the chosen amount and dl_enable_point carries the center amount.
			ScreenState state = new ScreenState();
			state.count = 2;
			state.enabled = true;
			state.setLocked(true);
			state.put("dl_point", downloadAmount);
			state.put("dl_enable_point",
					enablePoint);
			int result = WaonTransaction.execute("30120", state);
			if (result == 0) {
				// Success shows the KMGW01 completion message instead of opening a further screen.
				new MessageDialog(100, screenId)
						.show();
				return;
			}
			if (result == -1) {
				goHome();
				return;
			}
			// -3 stays on the confirmation, and -4 opens the WAON screen with LEAVE.
			if (result == -3) {
			} else if (result == -4) {
				androidx.lifecycle.AppHelpers.openWaonScreen("LEAVE");
			}
		}

	}

	// Display the download amount input screen
	public final void showAmountInputScreen() {
		if (FelicaCard.checkCardLocked(true) == 8001) {
			goHome();
			return;
		}
		int header = drawHeader("KDFBZ3");
		int y = offsetOf(header, "KDFSW0") + header + 25;
		// As in buildChargeScreen, a kind other than "02" or "03" ends the app.
		if ("02".equals(InputValidator.kind)) {
			y += drawText(0, "\uff77\uff6c\uff9d\uff8d\uff9f\uff70\uff9d\u5408\u8a08\u984d", 0, y);
		} else if (!"03".equals(InputValidator.kind)) {
			InputValidator.showFatalErrorAndExit();
		} else {
			y += drawText(0, "WAON(\uff7e\uff9d\uff80\uff70\u304a\u9810\u304b\u308a\u5206)", 0, y);
		}
		y = drawText(0, InputValidator.formatAmount(enablePoint).concat("\u5186"), 0, y) + y;
		final String balance = String.valueOf(FelicaCard.balance);
		y = drawText(0, "\u73fe\u5728\u306eWAON\u6b8b\u9ad8", 0, y) + y;
		y = drawText(0, InputValidator.formatAmount(balance).concat("\u5186"), 0, y) + y;
		// With a unit of 100 and a downloadableAmount of 5,350, 5,350 / 100 * 100 gives 5,300,
		// because integer division drops the remainder before multiplying back.
		final int downloadUnit = ResourceStore.getDefinitionInt(App.instance,
				"DL_ENABLE_VALUE_UNIT");
		// Downloadable amount rounded down to the download unit
		final String downloadable = String.valueOf(Integer.parseInt(downloadableAmount)
				/ downloadUnit * downloadUnit);
		y = drawText(0, "\u4eca\u56de\uff80\uff9e\uff73\uff9d\uff9b\uff70\uff84\uff9e\u53ef\u80fd\u984d", 0, y) + y;
		final int listBottom = drawText(0, InputValidator.formatAmount(downloadable)
				.concat("\u5186"), 0, y) + y;
		final int inputY = listBottom + 25;
		drawText(0, "\uff80\uff9e\uff73\uff9d\uff9b\uff70\uff84\uff9e\u984d", 0, inputY);
		// Input 2 takes at most INCHK_WAONDOWN_DIGIT_MAX characters, the same bound that
		// confirmAmountInput checks.
		drawInput(2, "", 0, 1, 130, inputY, 70,
				ResourceStore.getDefinitionInt(App.instance,
						"INCHK_WAONDOWN_DIGIT_MAX"));
		// The entered number is in hundreds of yen
		drawText(0, "00\u5186", 210, listBottom + 27);

		addButton(1, "KDFM0O");
		addButton(0, "KDFM0I");
		focusId = 2;
		addNavButton("\u623b\u308b", "");
	}

	// Validate the entered download amount
	public final void confirmAmountInput( int action) {
		// Handles KMGW03. Action 0 goes back and action 1 validates input 2.
		if (action == 0) {
			goBack();
			return;
		}
		if (action == 1) {
			// Checks run in this order, and each shows one message and stops: present, digits
			// only, no leading zero, and length within INCHK_WAONDOWN_DIGIT_MAX.
			String text = fieldText(2);
			int downloadable = Integer.parseInt(downloadableAmount);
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
			if (!InputValidator.isByteLengthInRange(1,
					ResourceStore.getDefinitionInt(App.instance,
							"INCHK_WAONDOWN_DIGIT_MAX"), text)) {
				InputValidator
						.showMessage("KMMZ65");
				return;
			}
			// Entering 25 with a unit of 100 gives 2,500. That amount is refused with KMMZ67 when
			// downloadableAmount is 2,000.
			final int value = Integer.parseInt(text);
			final int charged = value
					* ResourceStore.getDefinitionInt(App.instance,
							"DL_ENABLE_VALUE_UNIT");
			if (charged == 0) {
				InputValidator
						.showMessage("KMMZ66");
				return;
			}
			// The checks run in order: the downloadable amount, then the per-charge limit, then
			// isWithinChargeLimit. Only the first failing check shows its message.
			if (charged > downloadable) {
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
			if (!InputValidator.isWithinChargeLimit(charged)) {
				InputValidator
						.showMessage("KMMZ69");
				return;
			}
			// This repeats the value times unit computed above, reading the same field, so
			// downloadAmount equals charged.
			final int units = Integer.parseInt(fieldText(2));
			downloadAmount = ""
					+ units
					* ResourceStore.getDefinitionInt(App.instance,
							"DL_ENABLE_VALUE_UNIT");
			androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMGW01");
		}
	}

	// Display the premium product list of the current page
	public final void showResultList() {
		// nextFlag is read from the page that handleInputAction stored before opening KMGW10. That
		// loop is the only place in this class that assigns productPage.
		nextFlag = (String) productPage.get("next_flg");
		int header = drawHeader("KDFBZ3");
		int y = offsetOf(header, "KDFSW4") + header;
		y = offsetOf(y, "KDFBZ1") + y;
		final Hashtable table = productPage;
		// At most CENTER_TRADE_DISP_NUM products are listed per page.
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
				if (values[i] == null || names[i] == null)
					break;
				k++;
			}
			// Only the k complete entries are drawn, each name above its amount, with KDFBZ1
			// spacing after each pair. An exception stops the listing where it happened, but the
			// buttons below are still added.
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
		if (nextFlag.equals("0")) {
			// Page 0 has no previous button, so when there is also no next page, only exit (0) is
			// offered.
			if (pageIndex == 0) {
				focusId = 0;
				addButton(0, "KDFM00");
			} else {
				focusId = 2;
				addButton(2, "KDFM0C");
				addButton(0, "KDFM00");
			}
		}
		else {
			// A next page gives button 1 the focus. Button 2 for the previous page is added only
			// after page 0.
			focusId = 1;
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
	public final void showAmountList( int y) {
		// The threshold list tops out 1,000 yen under REM_VAL_LMT: a limit of 50,000 gives size 49
		// and options up to 49,000. A size below 3 ends the app.
		final int balance = Integer.parseInt(LoginScreen
				.getParam("REM_VAL_LMT")) - 1000;
		final int size = balance / 1000;
		if (size < 3)
			InputValidator
					.showFatalErrorAndExit();
		final String chargeTexts[][] = buildAmountOptions(size);
		final boolean isSelected[] = new boolean[chargeTexts[1].length];
		// Only the ANY entry at index 0 is set true. The loop sets the rest false, which a new
		// boolean array already holds.
		isSelected[0] = true;
		for (int i = 1; i < isSelected.length; i++)
			isSelected[i] = false;
		showList(3, chargeTexts[0], chargeTexts[1],
				chargeTexts[2],
				3,
				2, y,
				150,
				isSelected, 2);
	}

	// Display the list of amounts up to the auto charge limit
	public final void showAcAmountList( int y) {
		// T1_AC_LMT is used whole, unlike the threshold list. A limit of 30,000 gives codes ANY,
		// 1, 3, 5, 10, 20, 30.
		final int balance = Integer.parseInt(LoginScreen
				.getParam("T1_AC_LMT"));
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
				2, y,
				150,
				isSelected, 2);
	}

	// Display a list of two-digit years from the current year through ten years ahead
	public final void showYearPicker(int id, int y) {
		final String[] YearPicker = new String[11];
		final Calendar cal = Calendar.getInstance();
		// Calendar field 1 is YEAR. substring(2) keeps the last two digits of a four-digit year,
		// and each pass adds one year, giving eleven entries.
		YearPicker[0] = String.valueOf(cal.get(1)).substring(2);
		for (int i = 1; i < 11; i++) {
			cal.add(1, 1);
			YearPicker[i] = String.valueOf(cal.get(1)).substring(2);
		}
		// Labels and codes are the same array, so the chosen code is the two-digit year that
		// isValidExpiry and validity_term receive.
		showList(id, YearPicker, YearPicker, null, 1, 143,
				y, 85,
				new boolean[11], 0);
	}

   /**
    * Routes each action by screenId to the handler for the screen on show. Numbered actions are
    * the menu items and buttons the builder added with those ids. Action 0 leaves by goBack on
    * most screens, returns to the menu on KMGZ04 and goes home on KMGW10.
    */
   @Override
   public final void handleAction(int action) {
      if (this.screenId == "KMGZ04") {
         this.handleOption(action);
      }

      if (this.screenId == "KMG200") {
         if (action == 0) {
            this.goBack();
         }

         if (action == 1) {
            // Input 2 is the amount list. The ANY code means the amount is in free input 3, in
            // thousands of yen.
            amount = this.getInput(2);
            if ("ANY".equals(amount)) {
               amount = this.getInput(3);
            }

            String input = amount;
            // Checks run in this order: present, numeric, format, length up to
            // INCHK_CREDITCHARGE_DIGIT_MAX, then nonzero. The first failing check shows its
            // message.
            if (!InputValidator.isNotEmpty(input)) {
               InputValidator.showMessage("KMMZ1D");
            } else if (!InputValidator.isNumeric(input)) {
               InputValidator.showMessage("KMMZ1G");
            } else if (!InputValidator.isValidFormat(input)) {
               InputValidator.showMessage("KMMZ4B");
            } else {
               if (!InputValidator.isLengthInRange(1, ResourceStore.getInt(App.instance, "INCHK_CREDITCHARGE_DIGIT_MAX"), input)) {
                  InputValidator.showMessage("KMMZ1E");
               } else if (Integer.parseInt(input) == 0) {
                  InputValidator.showMessage("KMMZ1F");
               } else {
                  String serviceCode = FelicaCard.productCode;
                  // Only productCode "01" allows a credit charge. Any other code shows KMMZ1H.
                  if (serviceCode.equals("01")) {
                     // the entered amount is in thousands of yen
                     int chargeValue = Integer.parseInt(input + "000");
                     // Entering 5 gives 5,000, which is checked against T1_CHRG_LMT and then
                     // against isWithinChargeLimit.
                     if (chargeValue > Integer.parseInt(LoginScreen.getParam("T1_CHRG_LMT"))) {
                        InputValidator.showMessage("KMMZ1J");
                     } else if (!InputValidator.isWithinChargeLimit(chargeValue)) {
                        InputValidator.showMessage("KMMZ1I");
                     } else {
                        // amount becomes the yen string, so "5" becomes "5000", which KMG201 shows
                        // and sends as charge_val.
                        amount = androidx.lifecycle.AppHelpers.concat(new StringBuilder(), amount, "000");
                        androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG201");
                     }
                  } else {
                     serviceCode.equals("00");
                     InputValidator.showMessage("KMMZ1H");
                  }
               }
            }
         }
      }

      if (this.screenId == "KMG201") {
         if (action == 0) {
            this.goBack();
         }

         if (action == 1) {
            ScreenState request = new ScreenState();
            // 06110 sends the yen amount from KMG200 with count 2 through execute.
            request.put("charge_val", amount);
            request.count = 2;
            request.enabled = true;
            int result = WaonTransaction.execute("06110", request);
            if (result == 0) {
               androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG202");
            } else if (result == -1) {
               this.goHome();
            } else if (result != -3 && result == -4) {
               androidx.lifecycle.AppHelpers.openWaonScreen("LEAVE");
            }
         }
      }

      if (this.screenId == "KMG501") {
         if (action == 1) {
            androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG507");
         }

         if (action == 0) {
            this.goBack();
         }
      }

      if (this.screenId == "KMG507") {
         // Actions 0 and 2 (do not agree) go back, and 1 (agree) opens card entry. The other
         // buttons open a web page.
         if (action != 0 && action != 2) {
            if (action == 1) {
               androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG502");
            } else {
               String url;
               if (action == 3) {
                  url = ResourceStore.getString(App.instance, "WEB_CREDIT_LIST_URL");
               } else {
                  // Action 4 reads WEB_CREDIT_RULE_URL1 and action 5 reads WEB_CREDIT_RULE_URL2,
                  // matching the two rule buttons of showCreditRules.
                  String key = "WEB_CREDIT_RULE_URL" + (action - 3);
                  url = ResourceStore.getString(App.instance, key);
               }

               InputValidator.openUrl(url);
            }
         } else {
            this.goBack();
         }
      }

      creditEntry: {
         if (this.screenId == "KMG502") {
            if (action == 1) {
               // Kind "02" confirms the card with the center and then authenticates. Kind "03"
               // also enters a tel number, skips authentication and goes straight to the settings
               // form.
               if ("02".equals(InputValidator.kind)) {
                  // Sixteen slots leave room for the authentication data in 8 to 15. Slot 0 stays
                  // null in this branch.
                  cardFields = new String[16];

                  // card number, expiry month, expiry year and security code from inputs 2 to 5
                  int next;
                  // index runs from 0 to 3 and fills slots 1 to 4 from inputs 2 to 5: card number,
                  // month, year and security code.
                  for (int index = 0; index < 4; index = next) {
                     next = index + 1;
                     cardFields[next] = this.getInput(index + 2);
                  }

                  // Input 5 is the masked security code field. It is cleared once read, whether or
                  // not validation then passes.
                  this.clearInput(5);
                  // A failing check breaks out of the labelled block without sending a request.
                  if (!InputValidator.isValidCardNumber(cardFields[1])) {
                     break creditEntry;
                  }

                  if (!InputValidator.isValidExpiry(cardFields[2], cardFields[3]) || !InputValidator.isValidSecurityCode(cardFields[4])) {
                     break creditEntry;
                  }

                  ScreenState request = new ScreenState();
                  request.put("credit_no", cardFields[1]);
                  request.put("validity_term", cardFields[2] + cardFields[3]);
                  request.put("c_security_cd", cardFields[4]);
                  request.count = 0;
                  // 02120 checks the card with the center. Its user_inf answer names the tels the
                  // code can be sent to.
                  int result = WaonTransaction.executeWithRetry("02120", request);
                  if (result == 0) {
                     // With all double quotes removed, user_inf is a ";"-separated list of
                     // KEY=VALUE pairs. A pair that does not split into exactly two parts, such as
                     // a value containing "=", is skipped. For example, TEL1=a;TELTYPE1=b puts a
                     // in slot 8 and b in slot 9.
                     String[] entries = ((String) WaonTransaction.savedResponse.get("user_inf")).replaceAll("\"", "").split(";");
                     for (String entry : entries) {
                        String[] pair = entry.split("=");
                        if (pair.length == 2) {
                           if ("TEL1".equals(pair[0])) {
                              cardFields[8] = pair[1];
                           }

                           if ("TELTYPE1".equals(pair[0])) {
                              cardFields[9] = pair[1];
                           }

                           if ("TELSENDTYPE1".equals(pair[0])) {
                              cardFields[13] = pair[1];
                           }

                           if ("TEL2".equals(pair[0])) {
                              cardFields[10] = pair[1];
                           }

                           if ("TELTYPE2".equals(pair[0])) {
                              cardFields[11] = pair[1];
                           }

                           if ("TELSENDTYPE2".equals(pair[0])) {
                              cardFields[14] = pair[1];
                           }
                        }
                     }

                     // remembers which screen started the authentication
                     cardFields[12] = "KMG502";
                     androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG531");
                  } else if (result == -1) {
                     this.goHome();
                  }
               } else if ("03".equals(InputValidator.kind)) {
                  // Thirteen slots: 0 for the tel number, 1 to 4 for the card and 5 to 7 for the
                  // settings. Inputs 2 to 6 match the five fields showCardEntry draws for this
                  // kind.
                  cardFields = new String[13];

                  for (int index = 0; index < 5; index++) {
                     cardFields[index] = this.getInput(index + 2);
                  }

                  // Input 6 is the security code for this kind, one id later because the tel input
                  // comes first.
                  this.clearInput(6);
                  if (!InputValidator.isValidTelNumber(cardFields[0]) || !InputValidator.isValidCardNumber(cardFields[1])) {
                     break creditEntry;
                  }

                  if (!InputValidator.isValidExpiry(cardFields[2], cardFields[3]) || !InputValidator.isValidSecurityCode(cardFields[4])) {
                     break creditEntry;
                  }

                  androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG503");
               } else {
                  InputValidator.showUnexpectedError();
               }
            }

            if (action == 0) {
               this.goBack();
            }
         }
      }

      creditSetting: {
         if (this.screenId == "KMG503") {
            if (action == 1) {
               // The card lock is checked again before the settings are read.
               if (FelicaCard.checkCardLocked(true) == 8001) {
                  this.goHome();
                  break creditSetting;
               }

               // Input 2 is the off/on code. Lists 3 and 5 hold a code in thousands, or ANY, which
               // defers to free inputs 4 and 6.
               cardFields[5] = this.getInput(2);
               cardFields[6] = this.getInput(3);
               if ("ANY".equals(cardFields[6])) {
                  cardFields[6] = this.getInput(4);
               }

               cardFields[7] = this.getInput(5);
               if ("ANY".equals(cardFields[7])) {
                  cardFields[7] = this.getInput(6);
               }

               // isValidAutoChargeSetting receives the setting and both amounts in thousands. A
               // failure stays on the form.
               if (!InputValidator.isValidAutoChargeSetting(cardFields[5], cardFields[6], cardFields[7])) {
                  break creditSetting;
               }

               androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG505");
            }

            if (action == 0) {
               this.goBack();
            }
         }
      }

      if (this.screenId == "KMG505") {
         if (action == 1) {
            // For kind "02" the center has already checked the card, so 02180 needs only the card
            // number and the setting. Kind "03" sends the tel number and all card data with 02160.
            if ("02".equals(InputValidator.kind)) {
               ScreenState request = new ScreenState();
               request.put("credit_no", cardFields[1]);
               request.put("ac_set", cardFields[5]);
               // The threshold and amount are sent only when the setting is on, each converted to
               // yen, so "3" becomes "3000".
               if (InputValidator.isAutoChargeOn(cardFields[5])) {
                  request.put("ac_judge_amount", cardFields[6] + "000");
                  request.put("ac_amount", cardFields[7] + "000");
               }

               request.count = 0;
               int result = WaonTransaction.execute("02180", request);
               if (result == 0) {
                  androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG506");
               } else if (result == -1) {
                  this.goHome();
               }
            } else if ("03".equals(InputValidator.kind)) {
               ScreenState request = new ScreenState();
               request.put("tel_no", cardFields[0]);
               request.put("credit_no", cardFields[1]);
               request.put("validity_term", cardFields[2] + cardFields[3]);
               request.put("c_security_cd", cardFields[4]);
               request.put("ac_set", cardFields[5]);
               if (InputValidator.isAutoChargeOn(cardFields[5])) {
                  request.put("ac_judge_amount", cardFields[6] + "000");
                  request.put("ac_amount", cardFields[7] + "000");
               }

               request.count = 0;
               int result = WaonTransaction.execute("02160", request);
               if (result == 0) {
                  androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG506");
               } else if (result == -1) {
                  this.goHome();
               }
            } else {
               InputValidator.showUnexpectedError();
            }
         }

         if (action == 0) {
            this.goBack();
         }
      }

      if (this.screenId == "KMG508") {
         if (action != 0) {
            if (action != 1) {
               // Action 2 asks 03140 to resend, sending as page_no the tel type that KMG531 kept
               // in slot 15.
               if (action == 2) {
                  ScreenState request = new ScreenState();
                  request.put("page_no", cardFields[15]);
                  request.count = 0;
                  int result = WaonTransaction.executeWithRetry("03140", request);
                  if (result == 0) {
                     androidx.lifecycle.AppHelpers.showMessage(18, "SMSを再送信しました。\\n\\n認証コードを確認できるWEBページのURLをSMSで送信しました。専用ページにて認証コードを確認してください。");
                  } else if (result == -1) {
                     this.goHome();
                  }
               }
            } else {
               // Action 1 submits the picks. No picks shows KMMZ78, and a count other than four
               // shows KMMZ79.
               ArrayList selectedItems = this.selectedLabels;
               if (selectedItems != null) {
                  if (selectedItems.size() != 0) {
                     if (selectedItems.size() != 4) {
                        InputValidator.showMessage("KMMZ79");
                     } else {
                        // The four labels are joined in pick order, turned into bytes with the
                        // platform charset, and Base64 encoded as trade_auth_code.
                        StringBuffer buffer = new StringBuffer();
                        for (int index = 0; index < selectedItems.size(); index++) {
                           buffer.append((String) selectedItems.get(index));
                        }

                        ScreenState request = new ScreenState();
                        request.put("trade_auth_code", Base64Codec.encode(buffer.toString().getBytes()));
                        request.count = 0;
                        int result = WaonTransaction.executeWithRetry("02140", request);
                        // Slot 12 says which flow started authentication. KMG502 continues to the
                        // registration settings (KMG503), and KMG521 continues to the change
                        // settings (KMG522).
                        if (result == 0 && "KMG502".equals(cardFields[12])) {
                           androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG503");
                        } else if (result == 0 && "KMG521".equals(cardFields[12])) {
                           androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG522");
                        } else if (result == -1) {
                           this.goHome();
                        }
                     }
                  } else {
                     InputValidator.showMessage("KMMZ78");
                  }
               } else {
                  InputValidator.showMessage("KMMZ78");
               }
            }
         } else {
            this.goBack();
         }
      }

      if (this.screenId == "KMG500") {
         // kind "03" has no first menu entry, so its items are shifted by one
         int item;
         // For kind "03", items 1 and 2 become 2 and 3, which are the KDFMe3 and KDFMe6 entries
         // that showAutoChargeMenu numbers from 1 for this kind.
         if ("03".equals(InputValidator.kind) && action >= 1) {
            item = action + 1;
         } else {
            item = action;
         }

         // Item 1 changes the card, item 2 changes the settings and item 3 releases the card.
         if (item == 1) {
            androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG521");
         }

         if (item == 2) {
            androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG600");
         }

         if (item == 3) {
            androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG510");
         }

         if (item == 0) {
            this.goBack();
         }
      }

      creditChange: {
         if (this.screenId == "KMG521") {
            if (action == 1) {
               // The card change repeats the kind "02" entry of KMG502 for any kind, with no tel
               // input, and marks slot 12 with KMG521 so authentication returns to KMG522.
               cardFields = new String[16];

               int next;
               for (int index = 0; index < 4; index = next) {
                  next = index + 1;
                  cardFields[next] = this.getInput(index + 2);
               }

               this.clearInput(5);
               if (!InputValidator.isValidCardNumber(cardFields[1])) {
                  break creditChange;
               }

               if (!InputValidator.isValidExpiry(cardFields[2], cardFields[3]) || !InputValidator.isValidSecurityCode(cardFields[4])) {
                  break creditChange;
               }

               ScreenState request = new ScreenState();
               request.put("credit_no", cardFields[1]);
               request.put("validity_term", cardFields[2] + cardFields[3]);
               request.put("c_security_cd", cardFields[4]);
               request.count = 0;
               int result = WaonTransaction.executeWithRetry("02120", request);
               if (result == 0) {
                  String[] entries = ((String) WaonTransaction.savedResponse.get("user_inf")).replaceAll("\"", "").split(";");
                  for (String entry : entries) {
                     String[] pair = entry.split("=");
                     if (pair.length == 2) {
                        if ("TEL1".equals(pair[0])) {
                           cardFields[8] = pair[1];
                        }

                        if ("TELTYPE1".equals(pair[0])) {
                           cardFields[9] = pair[1];
                        }

                        if ("TELSENDTYPE1".equals(pair[0])) {
                           cardFields[13] = pair[1];
                        }

                        if ("TEL2".equals(pair[0])) {
                           cardFields[10] = pair[1];
                        }

                        if ("TELTYPE2".equals(pair[0])) {
                           cardFields[11] = pair[1];
                        }

                        if ("TELSENDTYPE2".equals(pair[0])) {
                           cardFields[14] = pair[1];
                        }
                     }
                  }

                  cardFields[12] = "KMG521";
                  androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG531");
               } else if (result == -1) {
                  this.goHome();
               }
            }

            if (action == 0) {
               this.goBack();
            }
         }
      }

      changeSetting: {
         if (this.screenId == "KMG522") {
            if (action == 1) {
               if (FelicaCard.checkCardLocked(true) == 8001) {
                  this.goHome();
                  break changeSetting;
               }

               cardFields[5] = this.getInput(2);
               cardFields[6] = this.getInput(3);
               if ("ANY".equals(cardFields[6])) {
                  cardFields[6] = this.getInput(4);
               }

               cardFields[7] = this.getInput(5);
               if ("ANY".equals(cardFields[7])) {
                  cardFields[7] = this.getInput(6);
               }

               if (!InputValidator.isValidAutoChargeSetting(cardFields[5], cardFields[6], cardFields[7])) {
                  break changeSetting;
               }

               // KMG524 shows the new settings, using the card number kept in slot 1.
               androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG524");
            }

            if (action == 0) {
               this.goBack();
            }
         }
      }

      if (this.screenId == "KMG524") {
         if (action == 1) {
            ScreenState request = new ScreenState();
            // 03180 changes the setting for the card in slot 1, with amounts in yen only when the
            // setting is on.
            request.put("credit_no", cardFields[1]);
            request.put("ac_set", cardFields[5]);
            if (InputValidator.isAutoChargeOn(cardFields[5])) {
               request.put("ac_judge_amount", cardFields[6] + "000");
               request.put("ac_amount", cardFields[7] + "000");
            }

            request.count = 0;
            int result = WaonTransaction.execute("03180", request);
            if (result == 0) {
               androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG525");
            } else if (result == -1) {
               this.goHome();
            }
         }

         if (action == 0) {
            this.goBack();
         }
      }

      if (this.screenId == "KMG531") {
         if (action == 1) {
            // Button 1 uses the first tel. Its type from slot 9 goes as page_no and is kept in
            // slot 15 for a resend, and its send type in slot 13 picks the request.
            cardFields[15] = cardFields[9];
            ScreenState request = new ScreenState();
            request.put("page_no", cardFields[9]);
            request.count = 0;
            // Send type "2" asks 02130 and goes to the numeric code entry KMG532. Any other type
            // asks 03130 and goes to the picture grid KMG508.
            int result = WaonTransaction.executeWithRetry("2".equals(cardFields[13]) ? "02130" : "03130", request);
            if (result == 0) {
               if ("2".equals(cardFields[13])) {
                  androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG532");
               } else {
                  Hashtable response = WaonTransaction.savedResponse;
                  // Ten character and image pairs are copied from the response. Keys that are
                  // absent leave null entries.
                  emojiCharacters = new String[10];
                  emojiImages = new String[10];

                  for (int index = 0; index < 10; index++) {
                     emojiCharacters[index] = (String) response.get("emoji_character_" + Integer.toString(index));
                     emojiImages[index] = (String) response.get("emoji_image_" + Integer.toString(index));
                  }

                  androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG508");
               }
            } else if (result == -1) {
               this.goHome();
            }
         }

         if (action == 2) {
            // Button 2 does the same with the second tel's slots 11 and 14.
            cardFields[15] = cardFields[11];
            ScreenState request = new ScreenState();
            request.put("page_no", cardFields[11]);
            request.count = 0;
            int result = WaonTransaction.executeWithRetry("2".equals(cardFields[14]) ? "02130" : "03130", request);
            if (result == 0) {
               if ("2".equals(cardFields[14])) {
                  androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG532");
               } else {
                  Hashtable response = WaonTransaction.savedResponse;
                  emojiCharacters = new String[10];
                  emojiImages = new String[10];

                  for (int index = 0; index < 10; index++) {
                     emojiCharacters[index] = (String) response.get("emoji_character_" + Integer.toString(index));
                     emojiImages[index] = (String) response.get("emoji_image_" + Integer.toString(index));
                  }

                  androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG508");
               }
            } else if (result == -1) {
               this.goHome();
            }
         }

         if (action == 3) {
            InputValidator.openUrl(ResourceStore.getString(App.instance, "INQUIRY_TEL_URL"));
         }

         if (action == 0) {
            this.goBack();
         }
      }

      authCodeEntry: {
         if (this.screenId == "KMG532") {
            if (action == 1) {
               // The code must be present, exactly INCHK_AUTH_CD_CONST characters long, and
               // numeric, checked in that order.
               String input = this.getInput(2);
               if (!InputValidator.isNotEmpty(input)) {
                  InputValidator.showMessage("KMMZ75");
                  break authCodeEntry;
               }

               if (!InputValidator.hasLength(ResourceStore.getInt(App.instance, "INCHK_AUTH_CD_CONST"), input)) {
                  InputValidator.showMessage("KMMZ76");
                  break authCodeEntry;
               }

               if (!InputValidator.isNumeric(input)) {
                  InputValidator.showMessage("KMMZ77");
                  break authCodeEntry;
               }

               ScreenState request = new ScreenState();
               // The typed code is sent as is, whereas the picture flow sends its joined labels
               // Base64 encoded.
               request.put("trade_auth_code", input);
               request.count = 0;
               int result = WaonTransaction.executeWithRetry("02140", request);
               if (result == 0 && "KMG502".equals(cardFields[12])) {
                  androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG503");
               } else if (result == 0 && "KMG521".equals(cardFields[12])) {
                  androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG522");
               } else if (result == -1) {
                  this.goHome();
               }
            }

            if (action == 0) {
               this.goBack();
            }
         }
      }

      pointSetting: {
         if (this.screenId == "KMG600") {
            if (action == 1) {
               if (FelicaCard.checkCardLocked(true) == 8001) {
                  this.goHome();
                  break pointSetting;
               }

               // KMG600 replaces cardFields with three slots: setting, threshold and amount in
               // thousands. KMG601 shows and sends them.
               cardFields = new String[3];
               cardFields[0] = this.getInput(2);
               cardFields[1] = this.getInput(3);
               if ("ANY".equals(cardFields[1])) {
                  cardFields[1] = this.getInput(4);
               }

               cardFields[2] = this.getInput(5);
               if ("ANY".equals(cardFields[2])) {
                  cardFields[2] = this.getInput(6);
               }

               if (!InputValidator.isValidAutoChargeSetting(cardFields[0], cardFields[1], cardFields[2])) {
                  break pointSetting;
               }

               androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG601");
            }

            if (action == 0) {
               this.goBack();
            }
         }
      }

      if (this.screenId == "KMG601") {
         if (action == 1) {
            ScreenState request = new ScreenState();
            // 04110 carries no card data: only the setting, plus the amounts in yen when it is on.
            request.put("ac_set", cardFields[0]);
            if (InputValidator.isAutoChargeOn(cardFields[0])) {
               request.put("ac_judge_amount", cardFields[1] + "000");
               request.put("ac_amount", cardFields[2] + "000");
            }

            request.count = 0;
            request.enabled = true;
            int result = WaonTransaction.execute("04110", request);
            if (result == 0) {
               androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG602");
            } else if (result == -1) {
               this.goHome();
            } else if (result != -3 && result == -4) {
               androidx.lifecycle.AppHelpers.openWaonScreen("LEAVE");
            }
         }

         if (action == 0) {
            this.goBack();
         }
      }

      cancelAutoCharge: {
         if (this.screenId == "KMG510") {
            if (action == 1) {
               if (FelicaCard.checkCardLocked(true) == 8001) {
                  this.goHome();
                  break cancelAutoCharge;
               }

               // Release needs productCode "01". Any other code goes back without a request.
               String serviceCode = FelicaCard.productCode;
               if (!serviceCode.equals("01")) {
                  serviceCode.equals("00");
                  this.goBack();
                  break cancelAutoCharge;
               }

               ScreenState request = new ScreenState();
               request.count = 0;
               request.enabled = true;
               String operation;
               // Kind "02" releases with 05110 and kind "03" with 05150.
               if ("02".equals(InputValidator.kind)) {
                  operation = "05110";
               } else if ("03".equals(InputValidator.kind)) {
                  operation = "05150";
               } else {
                  InputValidator.showUnexpectedError();
                  operation = null;
               }

               int result = WaonTransaction.execute(operation, request);
               if (result == 0) {
                  // enabled was set by showNotice when this KMG510 screen was built.
                  if (!this.enabled) {
                     androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG511");
                  } else {
                     androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMG512");
                  }
               } else if (result == -1) {
                  this.goHome();
               } else if (result != -3 && result == -4) {
                  androidx.lifecycle.AppHelpers.openWaonScreen("LEAVE");
               }
            }

            if (action == 0) {
               this.goBack();
            }
         }
      }

      pointCharge: {
         if (this.screenId == "KMGA00") {
            if (action == 0) {
               this.goBack();
            }

            if (action == 1) {
               // Input 3 holds the points to charge. It is stored in amount before validation, so
               // KMGA01 shows whatever passed.
               String input = this.getInput(3);
               amount = input;
               // maxPoints uses the flags that showBalance stored when this screen was built.
               int maxPoints = flags[0] + flags[1];
               if (!InputValidator.isNotEmpty(input)) {
                  InputValidator.showMessage("KMMZ1D");
                  break pointCharge;
               }

               if (!InputValidator.isNumeric(input)) {
                  InputValidator.showMessage("KMMZ2L");
                  break pointCharge;
               }

               if (!InputValidator.isValidFormat(input)) {
                  InputValidator.showMessage("KMMZ4B");
                  break pointCharge;
               }

               // At most six digits, matching the size of input 3.
               if (!InputValidator.isLengthInRange(1, 6, input)) {
                  InputValidator.showMessage("KMMZ2K");
                  break pointCharge;
               }

               if (Integer.parseInt(input) == 0) {
                  InputValidator.showMessage("KMMZ1F");
                  break pointCharge;
               }

               int points = Integer.parseInt(input);
               // More points than both balances together shows KMMZ39. With flags of 300 and 400,
               // 701 is refused and 700 passes.
               if (points > maxPoints) {
                  InputValidator.showMessage("KMMZ39");
                  break pointCharge;
               }

               // The point charge also needs areaCode and cardSubtypeCode both "01".
               String areaCode = FelicaCard.areaCode;
               if (!areaCode.equals("01")) {
                  areaCode.equals("00");
                  InputValidator.showMessage("KMMZ1Y");
                  break pointCharge;
               }

               String cardSubtypeCode = FelicaCard.cardSubtypeCode;
               if (!cardSubtypeCode.equals("01")) {
                  cardSubtypeCode.equals("00");
                  InputValidator.showMessage("KMMZ1Z");
                  break pointCharge;
               }

               // Points pass the same charge-limit check as yen amounts, since they convert one to
               // one.
               if (!InputValidator.isWithinChargeLimit(points)) {
                  InputValidator.showMessage("KMMZ1I");
                  break pointCharge;
               }

               androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMGA01");
            }

            if (action == 2) {
               ScreenState request = new ScreenState();
               request.count = 0;
               request.enabled = true;
               // This 09110 request uses setFlag, whereas handleOption's uses setLocked.
               request.setFlag(true);
               int result = WaonTransaction.executeWithRetry("09110", request);
               if (result == 0) {
                  Hashtable response = WaonTransaction.savedResponse;
                  String enablePoint = ((String) response.get("dl_enable_point_0")).toString();
                  String nearestPoint = ((String) response.get("dl_nearest_point")).toString();
                  new PointScreen(enablePoint, nearestPoint).show();
                  MessageDialog.lastAreaId = "KDFBZ3";
               } else if (result == -1) {
                  this.goHome();
               }
            }
         }
      }

      if (this.screenId == "KMGA01") {
         if (action == 0) {
            this.goBack();
         }

         if (action == 1) {
            ScreenState request = new ScreenState();
            // 07110 sends the point count as charge_val with count 2.
            request.put("charge_val", amount);
            request.count = 2;
            request.enabled = true;
            int result = WaonTransaction.execute("07110", request);
            if (result == 0) {
               androidx.lifecycle.AppHelpers.openAutoChargeScreen("KMGA02");
            } else if (result == -1) {
               this.goHome();
            } else if (result != -3 && result == -4) {
               androidx.lifecycle.AppHelpers.openWaonScreen("LEAVE");
            }
         }
      }

      if (this.screenId == "KMGW00") {
         this.handleInputAction(action);
      }

      if (this.screenId == "KMGW01") {
         this.executeCharge(action);
      }

      if (this.screenId == "KMGW03") {
         this.confirmAmountInput(action);
      }

      if (this.screenId == "KMGW10") {
         if (action == 0) {
            // pageIndex is set to -1 before goHome runs, so the page state is already reset
            // when it runs.
            pageIndex = -1;
            this.goHome();
         }

         if (action == 1) {
            // When nextFlag is "0", the next action does nothing.
            if (nextFlag.equals("0")) {
               return;
            }

            // Next adds one to pageIndex and goes back, and the handleInputAction loop then
            // fetches that page.
            ++pageIndex;
            this.goBack();
         }

         if (action == 2) {
            int current = pageIndex;
            // Previous is ignored on page 0.
            if (current != 0) {
               pageIndex = current - 1;
               this.goBack();
            }
         }
      }
   }

    // The charge menu: the registration gate and the login first, as the other section menus.
    // Kind "03" has no point entries, and handleOption shifts its numbers back.
    public final void showChargeMenu() {
        MessageDialog.lastAreaId = "KDFBZ3";
        // shouldAbort and a failed login both go back before anything is drawn.
        if (InputValidator.shouldAbort()) {
            goBack();
            return;
        }
        // A LoginScreen for KMGZ04 is shown on each build of the menu, and isLoggedIn then decides
        // whether to continue.
        new LoginScreen("KMGZ04").show();
        if (!LoginScreen.isLoggedIn()) {
            goBack();
            return;
        }
        drawHeader("KDFBZ3");
        setMenuItem(1, "KDFMd0");
        if ("03".equals(InputValidator.kind)) {
            setMenuItem(2, "KDFMd3");
            setMenuItem(3, "KDFMd6");
            setMenuItem(4, "KDFMd9");
        } else {
            setMenuItem(2, "KDFMh9");
            setMenuItem(3, "KDFMd3");
            setMenuItem(4, "KDFMh0");
            setMenuItem(5, "KDFMd6");
            setMenuItem(6, "KDFMd9");
        }
        setMenuItem(0, "KDFM00");
        focusId = 1;
        setBackButton("ﾒﾆｭｰ", "");
    }

    // Credit charge amount: choice 2 up to the per-charge limit, whose "ANY" entry shows free
    // field 3 (thousands of yen).
    public final void showCreditAmount() {
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS20") + 25;
        // Choices reach T1_CHRG_LMT in thousands, so a limit of 50,000 gives codes up to 50.
        final String[][] options = buildAmountOptions(Integer.parseInt(LoginScreen.getParam("T1_CHRG_LMT")) / 1000);
        final boolean[] free = new boolean[options[1].length];
        free[0] = true;
        showList(2, options[0], options[1], options[2], 1, 2, y, 150, free, 1);
        // Input 3 sits on the list's row, bounded by INCHK_CREDITCHARGE_DIGIT_MAX, which
        // handleAction checks again.
        drawInput(3, "", 0, 1, 160, y, 55, ResourceStore.getInt(App.instance, "INCHK_CREDITCHARGE_DIGIT_MAX"));
        setMenuItem(1, "KDFM0O");
        setMenuItem(0, "KDFM0I");
        focusId = 2;
        setBackButton("戻る", "");
    }

    // Credit charge confirmation: the amount in yen and the charge button.
    public final void showCreditConfirm() {
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS21") + 25;
        y += drawMessage(y, "KDFS2B");
        // amount already carries the "000" suffix, so it is shown in yen.
        y += drawText(0, InputValidator.formatAmount(amount), 0, y) + 25;
        drawButton(1, "KDFC20", getWidth() / 2, y);
        setMenuItem(0, "KDFM0I");
        focusId = 1;
        setBackButton("戻る", "");
    }

    // Auto-charge menu: the center's lines for the registered card and its setting, then the
    // changes. Kind "03" has no card change, and handleAction shifts its numbers.
    public final void showAutoChargeMenu() {
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS50") + 25;
        // These two lines are the reserve1 and reserve2 values that handleOption took from 03160.
        y += drawText(0, expiryDisplay[0], 0, y);
        drawText(0, expiryDisplay[1], 0, y);
        // item counts up so the entries stay numbered from 1 whether or not KDFMe0 is added.
        int item = 1;
        if (!"03".equals(InputValidator.kind)) {
            setMenuItem(item++, "KDFMe0");
        }
        setMenuItem(item++, "KDFMe3");
        setMenuItem(item, "KDFMe6");
        setMenuItem(0, "KDFM0I");
        focusId = 1;
        setBackButton("戻る", "");
    }

    // KMG501 (registration intro, 1 goes on) and KMG510 (releasing the card, 1 releases).
    public final void showNotice() {
        int y = drawHeader("KDFBZ3");
        // KMG501 shows the notice with menu item 1 to go on. KMG510 shows a button that
        // handleAction answers by releasing the card.
        if (screenId == "KMG501") {
            drawMessage(y, "KDFS51");
            setMenuItem(1, "KDFM0O");
        } else {
            y += drawMessage(y, "KDFS5A") + 25;
            drawButton(1, "KDFCK0", getWidth() / 2, y);
            // Auto-charge is on (as showChargeSettings reads it): its setting goes with the card (KMG512).
            enabled = FelicaCard.recordNineValueA != 0;
        }
        setMenuItem(0, "KDFM0I");
        focusId = 1;
        setBackButton("戻る", "");
    }

    // Card rules: the card list (3) and rule pages (4, 5), then agree (1) or not (2).
    public final void showCreditRules() {
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS57") + 25;
        // Buttons 3 to 5 open web pages, and the gap of 50 separates them from the agree and
        // do-not-agree buttons.
        y += drawButton(3, "KDFCL1", getWidth() / 2, y) + 5;
        y += drawButton(4, "KDFCL2", getWidth() / 2, y) + 5;
        y += drawButton(5, "KDFCL3", getWidth() / 2, y) + 50;
        y += drawButton(1, "KDFC06", getWidth() / 2, y) + 5;
        drawButton(2, "KDFC09", getWidth() / 2, y);
        setMenuItem(0, "KDFM0I");
        focusId = 1;
        setBackButton("戻る", "");
    }

    // Card entry (KMG502, KMG521): from input 2 on, the tel number (kind "03" only), the card
    // number, the expiry month and year (year picker) and the security code, which is masked.
    public final void showCardEntry() {
        int y = drawHeader("KDFBZ3");
        // Only the message differs between registration (KMG502) and change (KMG521). The fields
        // are the same.
        y += drawMessage(y, screenId == "KMG502" ? "KDFS52" : "KDFS5E") + 25;
        // id counts up from 2, so the ids follow the order handleAction reads: tel (kind "03"
        // only), card number, month, year, security code.
        int id = 2;
        if ("03".equals(InputValidator.kind)) {
            y += drawMessage(y, "KDFS5G");
            y += drawInput(id++, "", 0, 1, 40, y, 200, ResourceStore.getInt(App.instance, "INCHK_TELNO_DIGIT_MAX")) + 25;
        }
        y += drawMessage(y, "KDFS5H");
        y += drawInput(id++, "", 0, 1, 40, y, 250, 16) + 25;
        y += drawMessage(y, "KDFS5I");
        // The month input and year picker share one row, and the month input's height moves y on.
        int rowHeight = drawInput(id++, "", 0, 1, 40, y, 55, 2);
        showYearPicker(id++, y);
        y += rowHeight + 25;
        y += drawMessage(y, "KDFS5J");
        drawInput(id, "", 1, 1, 40, y, 100, 4);
        setMenuItem(1, "KDFM0O");
        setMenuItem(0, "KDFM0I");
        focusId = 2;
        setBackButton("戻る", "");
    }

    // Where the code goes: each tel number of the card company with its button, 1 and 2, whose
    // caption tells how its code comes (send type "2" by SMS, any other as pictures).
    public final void showCodeDestination() {
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS53") + 25;
        for (int n = 0; n < 2; n++) {
            // A tel is shown only when its slot is set. n 0 reads slots 8 and 13, and n 1 reads
            // slots 10 and 14.
            if (cardFields[8 + 2 * n] != null) {
                y += drawText(0, cardFields[8 + 2 * n], 0, y);
                y += drawButton(n + 1, "2".equals(cardFields[13 + n]) ? "KDFCS0" : "KDFCS1", getWidth() / 2, y) + 25;
            }
        }
        // Item 3 opens INQUIRY_TEL_URL.
        setMenuItem(3, "KDFM79");
        setMenuItem(0, "KDFM0I");
        focusId = 1;
        setBackButton("戻る", "");
    }

    // The code from the SMS, in input 2.
    public final void showCodeEntry() {
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS54") + 25;
        // The code input is sized to INCHK_AUTH_CD_CONST, the exact length that handleAction
        // requires.
        drawInput(2, "", 0, 1, 40, y, 150, ResourceStore.getInt(App.instance, "INCHK_AUTH_CD_CONST"));
        setMenuItem(1, "KDFM0O");
        setMenuItem(0, "KDFM0I");
        focusId = 2;
        setBackButton("戻る", "");
    }

    // Picture code: the field showing the picks with its erase picture, then the grid of the ten
    // pictures 03130 sent (Base64 images, labelled by their characters); 2 asks for the SMS again.
    public final void showEmojiEntry() {
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS58") + 25;
        // The first item is the picks field with the KDFE5F erase picture, and lastHeight from it
        // moves y below.
        addItem(new ViewBuilderTask(this, y, ResourceStore.loadBitmap(App.instance, "KDFE5F"), 0));
        y += lastHeight + 25;
        final ArrayList pictures = new ArrayList();
        final ArrayList labels = new ArrayList();
        // Only pairs with both an image and a character are decoded, so the pictures and labels
        // lists stay index-aligned for EmojiGridTask.
        for (int i = 0; i < emojiImages.length; i++) {
            if (emojiImages[i] != null && emojiCharacters[i] != null) {
                final byte[] png = Base64Codec.decode(emojiImages[i]);
                pictures.add(BitmapFactory.decodeByteArray(png, 0, png.length));
                labels.add(emojiCharacters[i]);
            }
        }
        addItem(new EmojiGridTask(this, pictures, labels, y));
        setMenuItem(1, "KDFM0O");
        // Item 2 resends the SMS through 03140.
        setMenuItem(2, "KDFMe9");
        setMenuItem(0, "KDFM0I");
        // The picture field has no id; the placeholder keeps the focus, and the view, at the top.
        focusId = 0x1388;
        setBackButton("戻る", "");
    }
}
