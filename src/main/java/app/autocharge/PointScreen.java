/*
 * Builds and runs a set of point screens: the constructor picks one layout by screenId and draws
 * titles, text rows, input fields and buttons, and onButton handles each screen's buttons by
 * checking input, running WaonTransaction requests and opening the next PointScreen. Static fields
 * carry data from one screen instance to the next, so screens must open in order. KMGZ07 button 1
 * fills values[1] and values[3] before KMG800, and KMG800 or KMG803 sets values[2] before KMG801.
 * KMGP00 fills depositInfo and applyLimitDay before KMGP10, and KMGP10 stores exchangePoint for
 * KMGP11. The KMG810 history pages come from a fetch loop in KMG800 button 3, and KMG810's buttons
 * steer that loop by changing pageIndex.
 */
package app.autocharge;

import androidx.lifecycle.AppHelpers;
import androidx.lifecycle.CenterClient;

import java.util.Hashtable;

import app.felica.BaseScreen;
import app.felica.InputValidator;
import app.felica.LoginScreen;
import app.felica.FelicaCard;
import app.felica.ResourceStore;
import app.felica.ScreenState;
import app.felica.SplashAnimation;
import app.felica.WaonTransaction;
import app.felica.MessageDialog;
import app.felica.FormRowTask;

import waon.app.App;

/**
 * Each instance is one screen; several of the constructor's branches return early through goHome
 * when checkCardLocked(true) returns 8001.
 */
public final class PointScreen extends BaseScreen {
    /**
     * Response of the history page fetched last by the loop in KMG800 button 3; the KMG810
     * constructor reads its indexed keys.
     */
    public static Hashtable pageData;
    /**
     * Zero-based page sent as page_no by the history loop; -1 ends the loop.
     */
    public static int pageIndex;
    public static final String message = ResourceStore.getLabel("MSG_KMMZ42");
    /**
     * Slots: 0 balance (sum of readPoints), 1 downloadable points, 2 chosen download amount, 3
     * nearest-expiry total; KMGZ07 button 1 replaces the array with a fresh one.
     */
    public static String[] values = new String[4];
    /**
     * Recomputed from readPoints by the KMGP10, KMGP11 and KMGP12 constructors; KMGP10's button 1
     * parses it to check the balance.
     */
    public static String totalPoint = "";
    /**
     * Text fetched by KMGP00 button 2, or empty when no data came back, and handed to FormRowTask
     * on KMGP20.
     */
    public static String pointText = "";
    /**
     * KMGP00 button 1 replaces this with three slots: 0 min_dep_rate, 1 srv_dep_point, 2
     * dep_enable_point; KMGP10 reads slot 2, so that button must run first.
     */
    public static String[] depositInfo = new String[2];
    public static String applyLimitDay = "";
    /**
     * Raw text from KMGP10's input field 2, stored before it is checked; KMGP11 shows it and sends
     * it as dep_point_point.
     */
    public static String exchangePoint = "";

    /**
     * Copy of next_flg for a KMG810 screen; "0" hides button 1 and makes its press return at once.
     */
    public String nextFlag;

    public PointScreen(String screenId) {
        super(screenId);
        nextFlag = "";

        if (screenId == "START") {
            this.screenId = "KMGZ07";
        } else {
            this.screenId = screenId;
        }

        if (this.screenId == "KMG800") {
            // KMG800 reuses the same layout as the two-argument constructor, fed from values
            // stored by KMGZ07.
            setupDisplay(values[1], values[3]);
        }

        if (this.screenId == "KMG801") {
            // The chosen amount and the limit are kept in locals across the card check and written
            // back after it.
            String dl_point = values[2];
            String enable_point = values[1];

            if (FelicaCard.checkCardLocked(true) == 8001) {
                goHome();
                return;
            }

            values[2] = dl_point;
            values[1] = enable_point;
            int[] flags = InputValidator.readPoints();
            int flagSum = flags[0] + flags[1];

            // This is the balance after receiving the points: the chosen download plus the two
            // counts from readPoints. For example, 500 to download with 700 + 500 already
            // held shows 1700.
            String balanceAfter = Integer.toString(Integer.parseInt(dl_point) + flagSum);
            int y = drawTitle("KDFBZ5");
            y += drawRow(y, "KDFS81") + 25;
            y += drawText(0, "ﾀﾞｳﾝﾛｰﾄﾞﾎﾟｲﾝﾄ数", 0, y);
            y += drawText(0, InputValidator.formatAmount(values[2]).concat("ﾎﾟｲﾝﾄ"), 0, y);
            y += drawText(0, "受取後WAONﾎﾟｲﾝﾄ残高", 0, y);
            y += drawText(0, InputValidator.formatAmount(balanceAfter).concat("ﾎﾟｲﾝﾄ"), 0, y);
            // The confirm button is centered at half the screen width, 50 below the last text row.
            drawButton(1, "KDFC03", screenWidth() / 2, y + 50);
            drawButton(0, "KDFM0I");
            focusId = 1;
            setFooter("戻る", "");
        }

        if (this.screenId == "KMG802") {
            // KMG802 draws nothing itself and only shows message 100 with its screen id.
            AppHelpers.showMessage(100, this.screenId);
        }

        if (this.screenId == "KMG803") {
            String dl_enable_point = values[1];
            String nearest_point = values[3];

            if (FelicaCard.checkCardLocked(true) == 8001) {
                goHome();
                return;
            }

            int[] flags = InputValidator.readPoints();
            int flagSum = flags[0] + flags[1];
            // values[0] is refreshed here so the balance row shows the card's current total.
            values[0] = Integer.toString(flagSum);
            values[1] = dl_enable_point;
            values[3] = nearest_point;

            int y = drawTitle("KDFBZ5");
            y += drawRow(y, "KDFS83") + 25;
            y += drawText(0, "ﾀﾞｳﾝﾛｰﾄﾞ可能ﾎﾟｲﾝﾄ数", 0, y);
            y += drawText(0, InputValidator.formatAmount(values[1]).concat("ﾎﾟｲﾝﾄ"), 0, y);
            y += drawRow(y, "KDFS8C");
            y += drawText(0, "直近の有効期限ﾎﾟｲﾝﾄ合計", 0, y);
            y += drawText(0, InputValidator.formatAmount(values[3]).concat("ﾎﾟｲﾝﾄ"), 0, y);
            y += drawText(0, "WAONﾎﾟｲﾝﾄ残高", 0, y);
            y += drawText(0, InputValidator.formatAmount(values[0]).concat("ﾎﾟｲﾝﾄ"), 0, y);
            y += 25;
            drawText(0, "ﾀﾞｳﾝﾛｰﾄﾞﾎﾟｲﾝﾄ", 0, y);
            // The user types hundreds: the "00ﾎﾟｲﾝﾄ" label after the field stands for two zeros
            // that onButton appends, so typing 5 asks for 500 points.
            drawInput(2, "", 0, 1, 140, y, 70, ResourceStore.getDefinitionInt(App.instance, "INCHK_POINTDOWN_DIGIT_MAX"));
            drawText(0, "00ﾎﾟｲﾝﾄ", 215, y + 2);
            drawButton(1, "KDFM0O");
            drawButton(0, "KDFM0I");
            focusId = 2;
            setFooter("戻る", "");
        }

        if (this.screenId == "KMG810") {
            // pageData is set by the loop in KMG800 button 3 before this screen is shown.
            Hashtable base = pageData;
            pageIndex = pageIndex;
            nextFlag = (String) base.get("next_flg");
            int y = drawTitle("KDFBZ5");
            y += drawRow(y, "KDFS8A");
            y += drawRow(y, "KDFBZ1");
            // CENTER_TRADE_DISP_NUM caps how many entries one page may list.
            int limit = ResourceStore.getDefinitionInt(App.instance, "CENTER_TRADE_DISP_NUM");
            String[] dates = new String[limit];
            String[] premiumNames = new String[limit];
            String[] tempFormatted = new String[limit];
            int n = 0;
            try {
                // count only the complete entries
                for (int index = 0; index < limit; ++index) {
                    dates[index] = (String) base.get("occur_date_" + index);
                    premiumNames[index] = (String) base.get("premium_pro_name_" + index);
                    tempFormatted[index] = InputValidator.formatAmount((String) base.get("dl_enable_point_" + index));
                    // If entries 0 to 2 are complete and entry 3 lacks occur_date, n ends at 3 and
                    // three entries are drawn.
                    if (dates[index] == null || tempFormatted[index] == null || premiumNames[index] == null) break;
                    ++n;
                }
                for (int index = 0; index < n; ++index) {
                    y += drawText(1, dates[index], 0, y);
                    y += drawText(0, premiumNames[index], 0, y);
                    y += drawText(0, "\uFF30" + tempFormatted[index], 0, y);
                    y += drawRow(y, "KDFBZ1");
                }
            } catch (Exception exception) {
            }

            // With next_flg "0" there is no next button: page 0 shows button 0 only, with focus on
            // it, and later pages add button 2 to go back a page. Otherwise button 1 gets the
            // focus.
            if (nextFlag.equals("0")) {
                if (pageIndex == 0) {
                    focusId = 0;
                    drawButton(0, "KDFM00");
                } else {
                    focusId = 2;
                    drawButton(2, "KDFM0C");
                    drawButton(0, "KDFM00");
                }
            } else {
                focusId = 1;

                drawButton(1, "KDFM09");
                if (pageIndex == 0) {
                    drawButton(0, "KDFM00");
                } else {
                    drawButton(2, "KDFM0C");
                    drawButton(0, "KDFM00");
                }
            }

            setFooter("ﾒﾆｭｰ", "");
        }

        // Button 1 fetches deposit info and button 2 fetches the point text; both are handled in
        // onButton.
        if (this.screenId == "KMGP00") {
            int y = drawTitle("KDFBZ5");
            y += drawRow(y, "KDFSP0");
            drawButton(1, "KDFM0O");
            drawButton(2, "KDFMP0");
            drawButton(0, "KDFM0I");
            focusId = 1;
            setFooter("戻る", "");
        }

        if (this.screenId == "KMGP10") {
            if (FelicaCard.checkCardLocked(true) == 8001) {
                goHome();
                return;
            }

            int[] flags = InputValidator.readPoints();
            // Stored so that KMGP10's button 1 can check the entry against the balance.
            totalPoint = String.valueOf(flags[0] + flags[1]);

            int y = drawTitle("KDFBZ5");
            y += drawRow(y, "KDFSPA") + 25;
            y += drawText(0, "ｾﾝﾀｰ預け入れ中ﾎﾟｲﾝﾄは、", 0, y);
            // depositInfo slots 1 and 2 come from the 26110 response read in KMGP00 button 1.
            y += drawText(0, InputValidator.formatAmount(depositInfo[1]).concat("ﾎﾟｲﾝﾄです。"), 25, y);
            y += drawText(0, "預け入れできるﾎﾟｲﾝﾄは、あと", 0, y);
            y += drawText(0, InputValidator.formatAmount(depositInfo[2]).concat("ﾎﾟｲﾝﾄです。"), 25, y) + 25;
            y += drawText(0, "WAONﾎﾟｲﾝﾄ残高", 0, y);
            y += drawText(0, InputValidator.formatAmount(totalPoint).concat("ﾎﾟｲﾝﾄ"), 25, y) + 25;
            y += drawText(0, "預け入れﾎﾟｲﾝﾄ数", 10, y);
            // Field 2 is read back by inputText(2); its length is capped by
            // INCHK_POINT_EXCHANGE_MAX.
            y += drawInput(2, "", 0, 1, 15, y, 130, ResourceStore.getDefinitionInt(App.instance, "INCHK_POINT_EXCHANGE_MAX")) + 25;
            y += drawText(0, "交換単位", 0, y);
            // depositInfo[0] is the unit that the entry must be a multiple of, as checked in
            // onButton.
            drawText(0, InputValidator.formatAmount(depositInfo[0]).concat("ﾎﾟｲﾝﾄ"), 25, y);
            drawButton(1, "KDFM0O");
            drawButton(0, "KDFM0I");
            focusId = 2;
            setFooter("戻る", "");
        }

        if (this.screenId == "KMGP11") {
            String string = exchangePoint;
            String limitDate = applyLimitDay;

            if (FelicaCard.checkCardLocked(true) == 8001) {
                goHome();
                return;
            }

            int[] flags = InputValidator.readPoints();
            totalPoint = String.valueOf(flags[0] + flags[1]);

            int y = drawTitle("KDFBZ5");
            y += drawRow(y, "KDFSPB") + 25;
            y += drawText(0, "預け入れﾎﾟｲﾝﾄ数", 0, y);
            y += drawText(0, InputValidator.formatAmount(string).concat("ﾎﾟｲﾝﾄ"), 25, y);
            y += drawText(0, "WAONﾎﾟｲﾝﾄ残高", 0, y);

            // Balance left after the deposit: with 1200 held and 300 entered this shows 900.
            // KMGP10 already checked that the entry parses and does not exceed the balance.
            String remaining = Integer.toString(Integer.parseInt(totalPoint) - Integer.parseInt(string));
            y += drawText(0, InputValidator.formatAmount(remaining).concat("ﾎﾟｲﾝﾄ"), 25, y) + 25;

            y += drawText(0, "交換申請期限", 0, y);
            y += drawText(0, limitDate.concat("まで"), 25, y);
            drawButton(1, "KDFCP0", screenWidth() / 2, y + 25);
            drawButton(0, "KDFM0I");
            focusId = 1;
            setFooter("戻る", "");
        }

        if (this.screenId == "KMGP12") {
            String strString = exchangePoint;

            if (FelicaCard.checkCardLocked(true) == 8001) {
                goHome();
                return;
            }

            int[] flags = InputValidator.readPoints();
            // The balance is read again from the card after the 26120 request, not worked out from
            // the old total.
            totalPoint = String.valueOf(flags[0] + flags[1]);
            int y = drawTitle("KDFBZ5");
            y += drawRow(y, "KDFSPD") + 25;
            y += drawText(0, "今回預け入れﾎﾟｲﾝﾄ数", 0, y);
            y += drawText(0, InputValidator.formatAmount(strString).concat("ﾎﾟｲﾝﾄ"), 25, y);
            y += drawText(0, "WAONﾎﾟｲﾝﾄ残高", 0, y);
            y += drawText(0, InputValidator.formatAmount(totalPoint).concat("ﾎﾟｲﾝﾄ"), 25, y) + 25;
            y += drawRow(y, "KDFSPE");
            drawButton(0, "KDFM00");
            focusId = 0;
            setFooter("ﾒﾆｭｰ", "");
        }

        if (this.screenId == "KMGP20") {
            // The text fetched in KMGP00 is handed to FormRowTask, which is posted to lay it out
            // on this screen.
            postTask(new FormRowTask(1, 3, pointText, this));
            setFooter("戻る", "");
        }
        // ============================================================
        // CASE: KMGZ07 — Main menu / entry point
        // ============================================================
        if (this.screenId == "KMGZ07") {
            MessageDialog.lastAreaId = "KDFBZ5";
            // When handleRegistrationFlow returns true, the menu is not built and the screen steps
            // back.
            if (InputValidator.handleRegistrationFlow()) {
                goBack();
                return;
            }
            if (!InputValidator.isCardLinked()) {
                new MessageDialog(1, message).show();
                goBack();
                return;
            }

            // The login screen is shown first, and the menu is drawn only if isLoggedIn holds
            // afterward.
            new LoginScreen("KMGZ07").show();
            if (!LoginScreen.isLoggedIn()) {
                goBack();
                return;
            }

            drawTitle("KDFBZ5");
            drawButton(1, "KDFMh0");
            drawButton(2, "KDFMh6");
            drawButton(3, "KDFMh9");
            drawButton(0, "KDFM00");
            focusId = 1;
            setFooter("ﾒﾆｭｰ", "");
        }
    }

    /**
     * Builds KMG800 straight from a downloadable amount and a nearest-expiry total, setting
     * lastAreaId as the KMGZ07 path does.
     */
    public PointScreen(String enableLimit, String nearestPoint) {
        super("KMG800");
        nextFlag = "";
        MessageDialog.lastAreaId = "KDFBZ5";
        this.setupDisplay(enableLimit, nearestPoint);
    }

    /**
     * Stores the balance, limit and nearest total in values, then draws them; onButton's KMG800
     * block handles buttons 1 to 3 and reads values[1].
     */
    public final void setupDisplay(String enableLimit, String nearestPoint) {
        if (FelicaCard.checkCardLocked(true) == 8001) {
            goHome();
            return;
        }
        int[] flags = InputValidator.readPoints();
        // The WAON balance is the sum of the two counts from readPoints.
        int pointBalance = flags[0] + flags[1];
        values[0] = Integer.toString(pointBalance);
        values[1] = enableLimit;
        values[3] = nearestPoint;
        int y = drawTitle("KDFBZ5");
        y += drawRow(y, "KDFS80") + 25;
        y += drawText(0, "ﾀﾞｳﾝﾛｰﾄﾞ可能ﾎﾟｲﾝﾄ数", 0, y);
        y += drawText(0, InputValidator.formatAmount(values[1]).concat("ﾎﾟｲﾝﾄ"), 0, y);
        y += drawRow(y, "KDFS8C");
        y += drawText(0, "直近の有効期限ﾎﾟｲﾝﾄ合計", 0, y);
        y += drawText(0, InputValidator.formatAmount(values[3]).concat("ﾎﾟｲﾝﾄ"), 0, y);
        y += drawText(0, "WAONﾎﾟｲﾝﾄ残高", 0, y);
        drawText(0, InputValidator.formatAmount(values[0]).concat("ﾎﾟｲﾝﾄ"), 0, y);
        drawButton(1, "KDFM80");
        drawButton(2, "KDFM83");
        drawButton(3, "KDFM86");
        drawButton(0, "KDFM0I");
        focusId = 1;
        setFooter("戻る", "");
    }

    @Override
    public final void onCancel() {
        // Setting pageIndex to -1 makes the history loop in KMG800 button 3 stop at its next check
        // instead of fetching again.
        if (this.screenId == "KMG810") {
            pageIndex = -1;
            goHome();
            return;
        }
        super.onCancel();
    }

    @Override
    public final void onButton(int index) {
        if (this.screenId == "KMG800") {
            if (index == 0) {
                this.goBack();
            } else if (index == 1) {
                boolean error = false;
                String kind = "KMMZ1Q";
                // A limit of "0" gives KMMZ1Q. Otherwise the download is capped: a limit of 5000
                // with POINT_DL_MAX at 3000 stores 3000 in values[2].
                if ("0".equals(values[1])) {
                    error = true;
                    kind = "KMMZ1Q";
                } else {
                    int maxLimit = ResourceStore.getDefinitionInt(App.instance, "POINT_DL_MAX");
                    if (Integer.parseInt(values[1]) > maxLimit) {
                        values[2] = String.valueOf(maxLimit);
                    } else {
                        values[2] = values[1];
                    }
                }
                if (error) {
                    InputValidator.showMessage(kind);
                } else {
                    new PointScreen("KMG801").show();
                }
            } else if (index == 2) {
                boolean error = false;
                String kind = "KMMZ1Q";
                // Fewer than 100 downloadable points blocks KMG803, because that screen downloads
                // in steps of 100.
                if (Integer.parseInt(values[1]) < 100) {
                    error = true;
                    kind = "KMMZ1Q";
                }
                if (error) {
                    InputValidator.showMessage(kind);
                } else {
                    new PointScreen("KMG803").show();
                }
            } else if (index == 3) {
                boolean error = false;
                String kind = "KMMZ1Q";
                if ("0".equals(values[1])) {
                    error = true;
                } else {
                    int cardStatus = FelicaCard.checkCardLocked(true);
                    if (cardStatus == 8001) {
                        goHome();
                        return;
                    }
                    String cardType = FelicaCard.cardTypeCode;
                    // With cardTypeCode "00" nothing happens: no request, no screen and no
                    // message, since error stays false.
                    if (!cardType.equals("00")) {
                        int cardResult = 0;
                        int lastPage = -1;
                        ScreenState txParams = new ScreenState();
                        txParams.count = 0;
                        txParams.enabled = true;
                        // The loop fetches the page for pageIndex, shows it as KMG810, and then
                        // fetches whatever page that screen's buttons chose.
                        pageIndex = 0;
                        // other results retry the current page
                        while (true) {
                            if (pageIndex == -1) break;
                            txParams.put("page_no", "" + pageIndex);
                            // executeWithRetry fills WaonTransaction.savedResponse on success, and
                            // that response becomes pageData.
                            cardResult = WaonTransaction.executeWithRetry("11110", txParams);
                            if (cardResult == 0) {
                                // A page is shown only when its first entry has both a name and an
                                // amount; otherwise KMMZ1Q is shown and the loop ends.
                                if ((pageData = WaonTransaction.savedResponse).get("premium_pro_name_0") != null && pageData.get("dl_enable_point_0") != null) {
                                    lastPage = pageIndex;
                                    new PointScreen("KMG810").show();
                                    // If exitRequested is set when the KMG810 screen returns,
                                    // paging stops.
                                    if (exitRequested) {
                                        pageIndex = -1;
                                    }
                                    continue;
                                } else {
                                    InputValidator.showMessage(kind);
                                    pageIndex = -1;
                                }
                                break;
                            }
                            if (cardResult == -1) {
                                pageIndex = -1;
                                goHome();
                                continue;
                            }
                            // Result -3 goes back to the last page shown: after paging from 2 to
                            // 3, a -3 reloads page 2. If no page was shown yet, lastPage is -1 and
                            // the loop ends.
                            if (cardResult == -3) {
                                pageIndex = lastPage;
                            }
                        }
                    }
                }
                // Reached for a limit of "0"; a result-0 page without entries has already shown
                // its own message.
                if (error) {
                    InputValidator.showMessage(kind);
                }
            }
        }
        if (this.screenId == "KMG801") {
            if (index == 0) {
                this.goBack();
            }
            if (index == 1) {
                int[] flags = InputValidator.readPoints();
                int afterBalance = Integer.parseInt(values[2]) + flags[0] + flags[1];
                // Example: a 500 download with 700 and 500 already held gives 1700, which must not
                // exceed DL_POINT_TOTAL; otherwise KMMZ1P is shown.
                if (afterBalance <= ResourceStore.getDefinitionInt(App.instance, "DL_POINT_TOTAL")) {
                    ScreenState txParams = new ScreenState();
                    txParams.put("dl_point", values[2]);
                    txParams.put("dl_enable_point", values[1]);
                    txParams.count = 0;
                    txParams.enabled = true;
                    // Every result sets TelopScreen.centerPoints, to dl_enable_point_0 on success
                    // and to "-" otherwise. Then -1 goes home, -4 opens the WAON LEAVE screen, and
                    // other results stay on this screen.
                    int result = WaonTransaction.execute("09120", txParams);
                    if (result == 0) {
                        String resultVal = (String) WaonTransaction.savedResponse.get("dl_enable_point_0");
                        TelopScreen.centerPoints = resultVal != null ? resultVal : "-";
                        new PointScreen("KMG802").show();
                    } else if (result == -1) {
                        TelopScreen.centerPoints = "-";
                        goHome();
                    } else if (result == -3) {
                        TelopScreen.centerPoints = "-";
                    } else if (result == -4) {
                        TelopScreen.centerPoints = "-";
                        AppHelpers.openWaonScreen("LEAVE");
                    } else {
                        TelopScreen.centerPoints = "-";
                    }
                } else {
                    InputValidator.showMessage("KMMZ1P");
                }
            }
        }
        if (this.screenId == "KMG803") {
            if (index == 0) {
                this.goBack();
            }
            if (index == 1) {
                int[] flags = InputValidator.readPoints();
                boolean error = false;
                String kind = "KMMZ1Q";
                String chargeAmount = inputText(2);
                int flag1 = flags[0];
                int flag2 = flags[1];
                String availablePoints = values[1];
                // Checks run in order and the first failure picks the message: empty, non-digit,
                // leading zero, too long, zero, over POINT_DL_MAX, over DL_POINT_TOTAL, over the
                // downloadable amount, then the card codes.
                if (!InputValidator.isPresent(chargeAmount)) {
                    error = true;
                    kind = "KMMZ1K";
                } else if (!InputValidator.isDigits(chargeAmount)) {
                    error = true;
                    kind = "KMMZ1N";
                } else if (!InputValidator.hasNoLeadingZero(chargeAmount)) {
                    error = true;
                    kind = "KMMZ4B";
                } else {
                    if (!InputValidator.isByteLengthInRange(1, ResourceStore.getDefinitionInt(App.instance, "INCHK_POINTDOWN_DIGIT_MAX"), chargeAmount)) {
                        error = true;
                        kind = "KMMZ1L";
                    } else if (Integer.parseInt(chargeAmount) == 0) {
                        error = true;
                        kind = "KMMZ1M";
                    } else {
                        // Appending "00" scales the entry: "12" becomes 1200, and with 700 and 500
                        // held the total check compares 2400 against DL_POINT_TOTAL.
                        int chargeValue = Integer.parseInt(chargeAmount.concat("00"));
                        if (chargeValue > ResourceStore.getDefinitionInt(App.instance, "POINT_DL_MAX")) {
                            error = true;
                            kind = "KMMZ1R";
                        } else {
                            if (flag1 + chargeValue + flag2 > ResourceStore.getDefinitionInt(App.instance, "DL_POINT_TOTAL")) {
                                error = true;
                                kind = "KMMZ1P";
                            } else if (chargeValue > Integer.parseInt(availablePoints)) {
                                error = true;
                                kind = "KMMZ1O";
                            } else {
                                String area = FelicaCard.areaCode;
                                // Only area code "01" with subtype "01" goes on to KMG801; other
                                // subtypes give KMMZ1Z and other areas give KMMZ1Y.
                                if (area.equals("01")) {
                                    String cardType = FelicaCard.cardSubtypeCode;
                                    if (cardType.equals("01")) {
                                        values[2] = chargeAmount.concat("00");
                                        new PointScreen("KMG801").show();
                                    } else {
                                        cardType.equals("00");
                                        error = true;
                                        kind = "KMMZ1Z";
                                    }
                                } else {
                                    area.equals("00");
                                    error = true;
                                    kind = "KMMZ1Y";
                                }
                            }
                        }
                    }
                }
                if (error) {
                    InputValidator.showMessage(kind);
                }
            }
        }
        if (this.screenId == "KMG810") {
            if (index == 0) {
                pageIndex = -1;
                goHome();
            }
            if (index == 1) {
                // With next_flg "0" there is no next page, so the press is ignored.
                if (nextFlag.equals("0")) return;
                ++pageIndex;
                // goBack returns control to the history loop, which fetches the page just chosen.
                this.goBack();
            }
            // On page 0 button 2 does nothing.
            if (index == 2 && pageIndex != 0) {
                --pageIndex;
                this.goBack();
            }
        }
        if (this.screenId == "KMGP00") {
            if (index == 1) {
                if (FelicaCard.checkCardLocked(true) == 8001) {
                    goHome();
                    return;
                }
                // readPoints is called here, but its result is not used.
                InputValidator.readPoints();
                ScreenState txParams = new ScreenState();
                txParams.count = 0;
                txParams.enabled = true;
                // Of the requests in this class, only 26110 and 09110 set setLocked(true); results
                // other than 0 and -1 leave the screen as it is.
                txParams.setLocked(true);
                int result = WaonTransaction.executeWithRetry("26110", txParams);
                if (result == 0) {
                    Hashtable data = WaonTransaction.savedResponse;
                    depositInfo = new String[3];
                    depositInfo[0] = (String) data.get("min_dep_rate");
                    depositInfo[1] = (String) data.get("srv_dep_point");
                    depositInfo[2] = (String) data.get("dep_enable_point");
                    applyLimitDay = (String) data.get("apply_lmt_day");
                    new PointScreen("KMGP10").show();
                } else if (result == -1) {
                    goHome();
                }
            }
            if (index == 2) {
                // The animation runs while the text is fetched from POINT_TEXT_URL and stops
                // before the result is checked.
                SplashAnimation anim = new SplashAnimation();
                anim.loadAnimation(0);
                String urlStr = ResourceStore.getDefinition(App.instance, "POINT_TEXT_URL");
                CenterClient fetcher = new CenterClient();
                WaonTransaction.lastResult = fetcher.get(urlStr);
                byte[] respBytes = (byte[]) fetcher.data;
                // Missing data gives an empty text; the screen still opens if lastResult is 0.
                pointText = respBytes != null ? WaonTransaction.decodeShiftJis(respBytes) : "";
                anim.stopTimer();
                if (WaonTransaction.lastResult == 0) {
                    new PointScreen("KMGP20").show();
                } else {
                    // errorMessage is cleared so that a code with no message shows an empty dialog
                    // rather than an old message.
                    WaonTransaction.errorMessage = null;
                    WaonTransaction.setErrorMessageByCode(WaonTransaction.lastResult);
                    if (WaonTransaction.errorMessage == null) {
                        WaonTransaction.errorMessage = "";
                    }
                    new MessageDialog(10, WaonTransaction.errorMessage).show();
                }
            }
            if (index == 0) {
                this.goBack();
            }
        }
        if (this.screenId == "KMGP10") {
            if (index == 0) {
                this.goBack();
            }
            if (index == 1) {
                exchangePoint = inputText(2);
                String depositable = depositInfo[2];
                String unit = depositInfo[0];
                int total = Integer.parseInt(totalPoint);
                boolean error = false;
                String kind = "KMMZ50";
                String raw = exchangePoint;

                // The number is parsed before the checks, and a parse failure gives 0; empty or
                // non-digit text is caught by the first checks anyway.
                int p;
                try {
                    p = Integer.parseInt(raw);
                } catch (NumberFormatException e) {
                    p = 0;
                }

                if (!InputValidator.isPresent(raw)) {
                    error = true;
                    kind = "KMMZ50";
                } else if (!InputValidator.isDigits(raw)) {
                    error = true;
                    kind = "KMMZ51";
                } else if (!InputValidator.hasNoLeadingZero(raw)) {
                    error = true;
                    kind = "KMMZ4B";
                } else {
                    if (!InputValidator.isByteLengthInRange(1, ResourceStore.getDefinitionInt(App.instance, "INCHK_POINT_EXCHANGE_MAX"), raw)) {
                        error = true;
                        kind = "KMMZ52";
                    } else if (p == 0) {
                        error = true;
                        kind = "KMMZ1F";
                    } else if (p > ResourceStore.getDefinitionInt(App.instance, "POINT_GIFT_MAX")) {
                        error = true;
                        kind = "KMMZ55";
                    } else if (Integer.parseInt(depositable) < p) {
                        error = true;
                        kind = "KMMZ52";
                    } else if (p % Integer.parseInt(unit) != 0) {
                        error = true;
                        kind = "KMMZ53";
                    } else if (total - p < 0) {
                        error = true;
                        kind = "KMMZ54";
                    }
                }
                if (error) {
                    InputValidator.showMessage(kind);
                } else {
                    new PointScreen("KMGP11").show();
                }
            }
        }
        if (this.screenId == "KMGP11") {
            if (index == 1) {
                ScreenState txParams = new ScreenState();
                txParams.put("dep_point_point", PointScreen.exchangePoint);
                txParams.count = 0;
                txParams.enabled = true;
                // 26120 sends the checked entry. Result 0 opens KMGP12, -1 goes home, -4 opens the
                // WAON LEAVE screen, and -3 or any other result stays here.
                int result = WaonTransaction.execute("26120", txParams);
                if (result == 0) {
                    new PointScreen("KMGP12").show();
                } else if (result == -1) {
                    goHome();
                } else if (result == -3) {
                    // no-op
                } else if (result == -4) {
                    AppHelpers.openWaonScreen("LEAVE");
                }
            }
            if (index == 0) {
                this.goBack();
            }
        }
        if (this.screenId == "KMGP12" && index == 0) {
            goHome();
        }
        if (this.screenId == "KMGZ07") {
            if (index == 1) {
                ScreenState txParams = new ScreenState();
                txParams.count = 0;
                txParams.enabled = true;
                txParams.setLocked(true);
                int result = WaonTransaction.executeWithRetry("09110", txParams);
                if (result == 0) {
                    Hashtable data = WaonTransaction.savedResponse;
                    // A fresh array drops any download amount left from an earlier run; only slots
                    // 1 and 3 are filled from the 09110 response.
                    values = new String[4];
                    values[1] = (String) data.get("dl_enable_point_0");
                    values[3] = (String) data.get("dl_nearest_point");
                    new PointScreen("KMG800").show();
                } else if (result == -1) {
                    goHome();
                }
            }
            if (index == 2) {
                new PointScreen("KMGP00").show();
            }
            if (index == 3) {
                // lastAreaId is set back to KDFBZ5 after the auto-charge screen is opened.
                AppHelpers.openAutoChargeScreen("KMGA00");
                MessageDialog.lastAreaId = "KDFBZ5";
            }
            if (index == 0) {
                goHome();
            }
        }
    }
}
