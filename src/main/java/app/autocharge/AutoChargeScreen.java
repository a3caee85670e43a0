package app.autocharge;
import java.util.Hashtable;

import app.felica.BaseScreen;
import app.felica.FelicaCard;
import app.felica.InputValidator;
import app.felica.LoginScreen;
import app.felica.MessageDialog;
import app.felica.ResourceStore;
import app.felica.ScreenState;
import app.felica.WaonTransaction;

import waon.app.App;

/**
 * AutoChargeScreen - 自動チャージ画面
 */
public final class AutoChargeScreen extends BaseScreen {

    public static String[] optionLabels;

    public static String amount = "";

    public static String enablePoint;

    public static int[] flags = new int[2];

    public static final String[] expiryDisplay = new String[2];

    public boolean enabled;

    /**
     * Returns three parallel arrays of equal length: display labels, codes and long texts. Index 0
     * is always the "ANY" entry and the last index is always the maxLimit entry, with limits in
     * thousands of yen.
     */
    public static String[][] buildAmountOptions(int maxLimit) {
        String[] all = { "金額指定", " 1,000円", " 3,000円",
               " 5,000円", "10,000円", "20,000円",
               "30,000円",
               InputValidator.formatAmount(String.valueOf(maxLimit * 1000)).concat("円") };
        // A single-digit limit yields a shorter label such as "5,000円", so a leading space keeps
        // it aligned with the other five-character amounts.
        if (maxLimit < 10) {
            all[7] = " " + all[7];
        }
        String[] values = { "ANY", "1", "3", "5", "10", "20", "30", String.valueOf(maxLimit) };
        int count = 2;
        int i = 1;
        // Counts how many fixed amounts sit strictly below maxLimit; labels 1..6 are compared,
        // never the last slot. E.g. maxLimit 10 gives 1, 3, 5 and count 5; maxLimit 1 gives count
        // 2.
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
        // The top slot always holds maxLimit, even when it equals or falls between the fixed
        // amounts.
        labels[count - 1] = all[7];
        codes[count - 1] = values[7];
        texts[count - 1] = all[7];
        // Fills only the slots between the first and last, in the same order as the fixed list.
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
     * Expects config[1] to be at least 16 characters long, since substring(12, 16) throws
     * otherwise. config[2] and config[3] are shown as the expiry, and config[5..7] are used for
     * the auto-charge condition.
     */
    public final void showAutoChargeInfo(String[] config) {
        String[] state = { "", "" };
        // If the definitions cannot be read, the labels stay empty and the screen is still drawn.
        try {
            String d = ResourceStore.permitsPath;
            state[0] = ResourceStore.getDefinition(App.instance, "AUTOCHARGE_OFF_STR");
            state[1] = ResourceStore.getDefinition(App.instance, "AUTOCHARGE_ON_STR");
        } catch (Exception ex) {}
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS55") + 25;
        y += drawText(0, "ｸﾚｼﾞｯﾄｶｰﾄﾞ番号", 0, y);
        // Only the last four digits of the card number are shown, and the rest is masked.
        y += drawText(0, "************" + config[1].substring(12, 16), 0, y) + 25;
        y += drawText(0, "有効期限", 0, y);
        y += drawText(0, config[2] + "/" + config[3], 0, y) + 25;
        if (InputValidator.isFlagOn(config[5])) {
            y += drawText(0, "ｵｰﾄﾁｬｰｼﾞ設定条件", 0, y);
            y += drawText(0, androidx.lifecycle.m_2.c(new StringBuilder(), config[6],
                    ",000円を下回った場合"), 0, y);
            y += drawText(0, androidx.lifecycle.m_2.c(new StringBuilder(), config[7],
                    ",000円をｵｰﾄﾁｬｰｼﾞする"), 0, y);
        } else {
            y += drawText(0, "ｵｰﾄﾁｬｰｼﾞ設定を" + state[0], 0, y) + 25;
        }
        drawButton(1, "KDFC00", getWidth() / 2, y + 25);
        pageState = 1;
        setMenuItem(0, "KDFM0I");
        setBackButton("戻る", "");
    }

    public final void showChargeSettings() {
        String enableStr;
        String disableStr;
        String enableCode;
        String disableCode;
        boolean limited;
        // Code 8001 from the lock check sends the user back to the menu before anything is drawn.
        if (FelicaCard.checkCardLocked(true) == 8001) { returnToMenu(); return; }
        enableStr = "";
        disableStr = "";
        enableCode = "";
        disableCode = "";
        limited = false;
        try {
            String d = ResourceStore.permitsPath;
            disableStr = ResourceStore.getDefinition(App.instance, "AUTOCHARGE_OFF_STR");
            enableStr  = ResourceStore.getDefinition(App.instance, "AUTOCHARGE_ON_STR");
            disableCode = "" + ResourceStore.getDefinitionInt(App.instance, "AUTOCHARGE_OFF_CODE");
            enableCode  = "" + ResourceStore.getDefinitionInt(App.instance, "AUTOCHARGE_ON_CODE");
            // Any nonzero value makes the option list use mode 2 instead of 1.
            limited = (FelicaCard.recordNineValueA != 0);
        } catch (Exception ex) {}
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS60") + 25;
        drawText(0, "ｵｰﾄﾁｬｰｼﾞ設定", 0, y);
        // Option order matters: disable comes first and enable second, paired with their codes and
        // with the flags false and true.
        int listY = y + drawOptionList(2, new String[] { disableStr, enableStr },
                new String[] { disableCode, enableCode }, null,
                limited ? 2 : 1, 140, y, 173, new boolean[] { false, true }, 9);
        drawText(0, "WAON残高が", 0, listY + 25);
        int amountY = listY + 50;
        showAmountList(amountY);
        drawSpinner(4, "", 0, 1, 160, amountY, 55, 2);
        drawText(0, ",000円", 220, amountY);
        drawText(0, "を下回った場合", 0, listY + 75);
        int chargeY = listY + 125;
        showAcAmountList(chargeY);
        drawSpinner(6, "", 0, 1, 160, chargeY, 55, 2);
        drawText(0, ",000円", 220, chargeY);
        drawText(0, "をｵｰﾄﾁｬｰｼﾞする。", 0, listY + 150);
        setMenuItem(1, "KDFM0O");
        setMenuItem(0, "KDFM0I");
        pageState = 2;
        setBackButton("戻る", "");
    }

    /**
     * Uses config[0] as the on/off flag and config[1] and config[2] as thresholds in thousands,
     * unlike showAutoChargeInfo's indexes.
     */
    public final void showAutoChargeConfirm(String[] config) {
        String[] state = { "", "" };
        try {
            String d = ResourceStore.permitsPath;
            state[0] = ResourceStore.getDefinition(App.instance, "AUTOCHARGE_OFF_STR");
            state[1] = ResourceStore.getDefinition(App.instance, "AUTOCHARGE_ON_STR");
        } catch (Exception ex) {}
        int y = drawHeader("KDFBZ3");
        y += drawMessage(y, "KDFS55") + 25;
        if (InputValidator.isFlagOn(config[0])) {
            y += drawText(0, "ｵｰﾄﾁｬｰｼﾞ設定条件", 0, y);
            y += drawText(0, androidx.lifecycle.m_2.c(new StringBuilder(), config[1],
                    ",000円を下回った場合"), 0, y);
            y += drawText(0, androidx.lifecycle.m_2.c(new StringBuilder(), config[2],
                    ",000円をｵｰﾄﾁｬｰｼﾞする"), 0, y);
        } else {
            y += drawText(0, "ｵｰﾄﾁｬｰｼﾞ設定を" + state[0], 0, y) + 25;
        }
        drawButton(1, "KDFC00", getWidth() / 2, y + 25);
        setMenuItem(0, "KDFM0I");
        pageState = 1;
        setBackButton("戻る", "");
    }

    public final void showBalance() {
        if (FelicaCard.checkCardLocked(true) == 8001) { returnToMenu(); return; }
        // Without a linked card, the screen shows the message and closes instead of rendering.
        if (!InputValidator.isCardLinked()) {
            new MessageDialog(1, ResourceStore.getLabel("MSG_KMMZ42")).show();
            finishScreen();
            return;
        }
        // The stored flags are replaced here, and point balance is the sum of the two entries.
        flags = InputValidator.computeDateFlags();
        String value1 = String.valueOf(FelicaCard.sequenceNumber);
        String value2 = String.valueOf(flags[0] + flags[1]);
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
        drawSpinner(3, "", 0, 1, 135, y, 100, 6);
        drawMessage(drawText(0, "ﾎﾟｲﾝﾄ", 240, y) + y + 25, "KDFSA3");
        setMenuItem(1, "KDFM0O");
        setMenuItem(2, "KDFMA0");
        setMenuItem(0, "KDFM0I");
        pageState = 3;
        setBackButton("戻る", "");
    }

    /**
     * chargeAmount must parse as an integer or parseInt throws. It is added to the yen balance and
     * subtracted from the point total, so that points convert one for one.
     */
    public final void showChargeResult(String chargeAmount, int[] expiryFlags) {
        String chargeStr;
        String balanceStr;
        if (FelicaCard.checkCardLocked(true) == 8001) { returnToMenu(); return; }
        amount = chargeAmount;
        int previousBalance = FelicaCard.sequenceNumber;
        // Keeps the caller's array rather than a copy, and expiryFlags needs at least two entries.
        flags = expiryFlags;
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
        pageState = 1;
        setBackButton("戻る", "");
    }

    public final void handleOption(int option) {
        // kind "03" shifts the menu numbering
        if ("03".equals(InputValidator.kind)) {
            if (option == 2) { option++; }
            else if (option == 3 || option == 4) { option += 2; }
        }
        // Option 0 matches no case below, so only the menu return happens.
        if (option == 0) returnToMenu();
        switch (option) {
            case 1:
                // A charge is refused when less than 1000 remains below the limit from
                // REM_VAL_LMT. That parameter must be numeric.
                if (Integer.parseInt(LoginScreen.getParam("REM_VAL_LMT")) - FelicaCard.sequenceNumber < 1000) {
                    InputValidator.showMessage("KMMZ6Y");
                    return;
                }
                androidx.lifecycle.m_2.h("KMG200");
                break;
            case 2:
                androidx.lifecycle.m_2.h("KMGA00");
                break;
            case 3: {
                ScreenState ctx = new ScreenState();
                ctx.count = 0;
                ctx.enabled = true;
                ctx.setLocked(true);
                int ret = WaonTransaction.executeWithRetry("30110", ctx);
                // A result of 0 means success and -1 leads back to the menu. Any other value stays
                // on this screen.
                if (ret == 0) {
                    enablePoint = (String) WaonTransaction.savedResponse.get("dl_enable_point_0");
                    androidx.lifecycle.m_2.h("KMGW00");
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
                int ret = WaonTransaction.executeWithRetry("09110", ctx);
                if (ret == 0) {
                    Hashtable result = WaonTransaction.savedResponse;
                    new NearestPointMap((String) result.get("dl_enable_point_0"),
                            (String) result.get("dl_nearest_point")).show();
                    MessageDialog.lastAreaId = "KDFBZ3";
                } else if (ret == -1) {
                    returnToMenu();
                }
                break;
            }
            case 5:
                androidx.lifecycle.m_2.h("KMG501");
                break;
            // Unlike cases 3 and 4, this request does not set the context locked.
            case 6: {
                ScreenState ctx = new ScreenState();
                ctx.count = 0;
                ctx.enabled = true;
                int ret = WaonTransaction.executeWithRetry("03160", ctx);
                if (ret == 0) {
                    Hashtable result = WaonTransaction.savedResponse;
                    String reserve1 = (String) result.get("reserve1");
                    String[] display = expiryDisplay;
                    display[0] = reserve1;
                    display[1] = (String) result.get("reserve2");
                    androidx.lifecycle.m_2.h("KMG500");
                    // Returns directly after navigating, whereas the other cases break out.
                    return;
                }
                if (ret == -1) {
                    returnToMenu();
                }
                break;
            }
        }
    }

}
