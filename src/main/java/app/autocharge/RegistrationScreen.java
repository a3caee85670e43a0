/*
 * Lays out and drives a chain of form screens: account registration under one of two pay types
 * ("02" or "03"), moving an account to a new device, and the startup menu that leads to both. The
 * constructor builds whichever screen its id selects. onAction handles each command on that
 * screen: it validates input, sends server requests through WaonTransaction and opens the next
 * screen. Entered values pass between screens in the static s_kanjiSurname array, while
 * s_hasServiceCode, s_isRegistering and InputValidator.s_svPayType carry menu and flow state. The
 * device-change flow instead hands its values to the next screen through m_data.
 */
package app.autocharge;

import java.util.HashMap;
import java.util.Hashtable;

import androidx.lifecycle.DialogLauncher;

import app.felica.BaseScreen;
import app.felica.ButtonTask;
import app.felica.FelicaCard;
import app.felica.InputValidator;
import app.felica.MessageDialog;
import app.felica.ResourceStore;
import app.felica.ScreenState;
import app.felica.WaonTransaction;

import waon.app.App;
import waon.app.R;

/**
 * Screen controller for service registration.
 * Handles registration start, account info input, confirmation,
 * completion, model change and startup menu.
 */
public final class RegistrationScreen extends BaseScreen
{
    /**
     * Set true when the device-change flow reaches KMG402. While it is true, any KMGZ00 command
     * other than 4 only rechecks the card and returns home. Each request that ends with result -2
     * resets it to false before going home.
     */
    public static boolean s_isRegistering;
    /**
     * Menu flags filled on KMGZ00. Index 0 holds InputValidator.isServiceCodeActive(1) and index 1
     * holds isServiceCodeActive(2); the constructor sets both to false if either check throws.
     * Index 0 true hides device-change command 3, and index 1 true hides registration commands 1
     * and 2.
     */
    public static final boolean[] s_hasServiceCode = new boolean[2];
    /**
     * Holds jmb_no from the response in the JMBNO_REGIST check loop and is shown on KMG003 for pay
     * type "03". It is overwritten only when a response carries jmb_no.
     */
    public static String s_jmbNo;
    /**
     * Form values carried from screen to screen. Indexes 0 and 1 are the kanji surname and name, 2
     * and 3 the kana surname and name, 4 the birthday read as yyyyMMdd, 5 the phone, 6 the mail
     * address, 7 the mail-permit code, 8 the password, 9 its confirmation and 10 jmb_no. The
     * KMG001 constructor allocates it for "02" and KMG004 onAction for "03", so one of them must
     * run before KMG001 reads it.
     */
    public static String[] s_kanjiSurname;
    /**
     * Device-change input and server values (model_chng_pwd, kana_sname, kana_name, birthday,
     * tel_no, waon_bl, waon_point_bl, ap_type). KMG400 onAction sets it on the KMG401 screen, and
     * KMG401's onAction reads it back; it is null on every other screen.
     */
    public HashMap m_data = null;

    /**
     * Builds the screen named by screenId. Since this.screenId does not change during
     * construction, at most one screen block below runs. Ids and s_svPayType are compared with ==,
     * so only the same string constants used in this class select a block; an equal string built
     * another way selects none.
     */
    public RegistrationScreen(String screenId)
    {
        super(screenId);
        int textHeight;

        // The base constructor gets the raw id, but this.screenId is set again here, so START acts
        // as an alias for the KMGZ00 startup menu.
        if (screenId == "START") {
            this.screenId = "KMGZ00";
        } else {
            this.screenId = screenId;
        }

        // ===== KMG000: Registration information / service rules =====
        if (this.screenId == "KMG000")
        {
            // textHeight is the running y offset. Each layoutGap(y, key) result is added to it as
            // the height of the text block drawn for that key. Pay types other than "02" and "03"
            // draw no leading text.
            if ((InputValidator.s_svPayType == "02")) {
                textHeight = layoutGap(0, "KDFS00");
            } else if ((InputValidator.s_svPayType == "03")) {
                textHeight = layoutGap(0, "KDFSZ1");
            } else {
                textHeight = 0;
            }

            textHeight = textHeight + 25;

            String serviceRuleNumKey;
            String serviceRuleItemBase;
            // The rule count and the item names come from definition keys chosen by pay type.
            if ((InputValidator.s_svPayType == "02")) {
                serviceRuleNumKey = "WEB_ACS_SERVICE_RULE_NUM";
                serviceRuleItemBase = "WEB_ACS_SERVICE_RULE_ITEM";
            } else if ((InputValidator.s_svPayType == "03")) {
                serviceRuleNumKey = "WEB_JAL_SERVICE_RULE_NUM";
                serviceRuleItemBase = "WEB_JAL_SERVICE_RULE_ITEM";
            } else {
                serviceRuleNumKey = null;
                serviceRuleItemBase = null;
            }

            int serviceRuleNum = Integer.parseInt(ResourceStore.getDefinition(App.instance, serviceRuleNumKey));

            // Adds one ButtonTask per rule with command id i + 3, so the first rule is command 3.
            // onAction maps command n back to URL suffix n - 2; for example command 3 maps to
            // suffix 1, which matches item suffix i + 1. Each button moves textHeight down by
            // lastHeight.
            for (int i = 0; i < serviceRuleNum; ++i) {

                String itemKeyStr = serviceRuleItemBase + (i + 1);
                String itemName = ResourceStore.getDefinition(App.instance, itemKeyStr);

                addButton(new ButtonTask(textHeight, i + 3, itemName, this));
                textHeight = textHeight + lastHeight;
            }

            textHeight = textHeight + 50;

            // The first action button is centred at textHeight. Its returned height plus
            // textHeight gives the bottom edge, and the second button sits 5 below that. Command 1
            // continues; command 2 and softkey command 0 both go back.
            int buttonBottom = addActionButton(1, "KDFC06", contentWidth() / 2, textHeight) + textHeight;
            addActionButton(2, "KDFC09", contentWidth() / 2, buttonBottom + 5);
            addCommand(0, "KDFM0I");
            focusId = 1;
            setSoftKeys("戻る", "");
        }

        // ===== KMG001: Registration info input (personal details form) =====
        if (this.screenId == "KMG001")
        {
            int top;
            // Only pay type "02" starts from a fresh array of 11 empty strings. For "03" the array
            // that KMG004 filled from the server response is kept, so its values prefill the
            // fields below.
            if ((InputValidator.s_svPayType == "02"))
            {
                s_kanjiSurname = new String[11];
                for (int i = 0; i < s_kanjiSurname.length; ++i) {
                    s_kanjiSurname[i] = "";
                }
            }

            if ((InputValidator.s_svPayType == "02")) {
                top = layoutGap(0, "KDFS95");
            } else if ((InputValidator.s_svPayType == "03")) {
                top = layoutGap(0, "KDFSZZ");
            } else {
                top = 0;
            }

            String[] permitLabels = { "", "" };
            String[] permitCodes = { "", "" };
            boolean[] permitShowNext = { false, true };

            // Field ids 2 to 11 line up with s_kanjiSurname indexes 0 to 9. onAction relies on
            // this when it reads field i + 2 into index i.
            addLabel(0, "漢字氏名", 0, top);
            addLabel(0, "姓", 105, top);
            // Name fields allow half the configured digit maximum; a definition of 40 gives 20
            // characters. Rows are 25 apart from top, so with top 40 the kanji rows sit at 40 and
            // 65 and the kana rows at 90 and 115.
            addField(2, s_kanjiSurname[0], 0, 4, 128, top, 182, ResourceStore.getDefinitionInt(App.instance, "INCHK_KNJSNAME_DIGIT_MAX") / 2);
            textHeight = top + 25;
            addLabel(0, "名", 105, textHeight);
            addField(3, s_kanjiSurname[1], 0, 4, 128, textHeight, 182, ResourceStore.getDefinitionInt(App.instance, "INCHK_KNJNAME_DIGIT_MAX") / 2);
            textHeight = top + 50;
            addLabel(0, "カナ氏名", 0, textHeight);
            addLabel(0, "姓", 105, textHeight);
            addField(4, s_kanjiSurname[2], 0, 4, 128, textHeight, 182, ResourceStore.getDefinitionInt(App.instance, "INCHK_KANASNAME_DIGIT_MAX") / 2);
            textHeight = top + 75;
            addLabel(0, "名", 105, textHeight);
            addField(5, s_kanjiSurname[3], 0, 4, 128, textHeight, 182, ResourceStore.getDefinitionInt(App.instance, "INCHK_KANANAME_DIGIT_MAX") / 2);
            textHeight = top + 100;
            addLabel(0, "生年月日", 0, textHeight);
            addField(6, s_kanjiSurname[4], 0, 1, 105, textHeight, 205, ResourceStore.getDefinitionInt(App.instance, "INCHK_BIRTHDAY_DIGIT_CONST"));
            textHeight = top + 125;
            textHeight = textHeight + layoutGap(textHeight, "KDFS04");
            addLabel(0, "電話番号", 0, textHeight);
            addField(7, s_kanjiSurname[5], 0, 1, 105, textHeight, 205, ResourceStore.getDefinitionInt(App.instance, "INCHK_TELNO_DIGIT_MAX"));
            textHeight = textHeight + 25;
            // The mail label goes below the KDFS05 text plus another 25 step. For example,
            // textHeight 200 and a 30-high block put it at 255.
            textHeight = layoutGap(textHeight, "KDFS05") + textHeight + 25;
            // From the mail row down, the heights returned by addLabel and addField are added
            // instead of fixed steps. The address label and its full-width field therefore take
            // the room they report.
            textHeight = textHeight + addLabel(0, "ﾒｰﾙｱﾄﾞﾚｽ", 0, textHeight);
            textHeight = textHeight + addField(8, s_kanjiSurname[6], 0, 2, 0, textHeight, 310, ResourceStore.getDefinitionInt(App.instance, "INCHK_MAILADR_DIGIT_MAX"));
            textHeight = textHeight + layoutGap(textHeight, "KDFS07");
            permitLabels[0] = ResourceStore.getDefinition(App.instance, "MAIL_PERMITOK_STR");
            permitLabels[1] = ResourceStore.getDefinition(App.instance, "MAIL_PERMITNG_STR");
            // Codes become strings. KMG002 later shows a stored code of "1" as permitted and "0"
            // as not permitted.
            permitCodes[0] = ResourceStore.getDefinitionInt(App.instance, "MAIL_PERMITOK_CODE") + "";
            permitCodes[1] = ResourceStore.getDefinitionInt(App.instance, "MAIL_PERMITNG_CODE") + "";
            // Field 9 is this selector, so the chosen code ends up in s_kanjiSurname[7].
            textHeight = textHeight + addSelector(9, permitLabels, permitCodes, null, 1, 137, textHeight, 173, permitShowNext, 0);
            textHeight = textHeight + 25;
            if ((InputValidator.s_svPayType == "02")) {
                textHeight = textHeight + layoutGap(textHeight, "KDFS0A");
            } else if ((InputValidator.s_svPayType == "03")) {
                textHeight = textHeight + layoutGap(textHeight, "KDFSZ9");
            }

            addLabel(0, "ﾊﾟｽﾜｰﾄﾞ", 0, textHeight);
            // Password fields 10 and 11 always start empty, even when the array still holds
            // earlier values.
            addField(10, "", 1, 2, 137, textHeight, 173, ResourceStore.getDefinitionInt(App.instance, "INCHK_PWD_DIGIT_MAX2"));
            textHeight = textHeight + 25;
            addLabel(0, "ﾊﾟｽﾜｰﾄﾞ確認", 0, textHeight);
            textHeight = textHeight + addField(11, "", 1, 2, 137, textHeight, 173, ResourceStore.getDefinitionInt(App.instance, "INCHK_PWD_DIGIT_MAX2")) + 25;
            // Radio group 12 offers hide and show for the password fields. Its value is never read
            // into s_kanjiSurname.
            addRadioGroup(
                    12, new String[] { App.instance.getString(R.string.hide_password), App.instance.getString(R.string.show_password) },
                    new String[] { "0", "1" }, 137, textHeight, 173,
                    new boolean[] { true, true }, 2);

            addCommand(1, "KDFM0O");
            addCommand(0, "KDFM0I");
            focusId = 2;
            setSoftKeys("戻る", "");
        }

        // ===== KMG002: Registration confirmation screen =====
        if (this.screenId == "KMG002")
        {
            // Values line up in one column. valueX is the measured width of the kanji-name label
            // plus 20, and valueWidth leaves 8 at the right edge.
            int valueX = measureText(0, "漢字氏名:") + 20;
            int valueWidth = contentWidth() - valueX - 8;
            addLabel(0, "漢字氏名:", 0, 0);
            // Surname and name are joined with an ideographic space and wrapped to valueWidth. The
            // wrapped height becomes the y of the next row.
            textHeight = addWrappedText(valueX, s_kanjiSurname[0].concat("　" + s_kanjiSurname[1]), 0, valueWidth);

            addLabel(0, "カナ氏名:", 0, textHeight);
            textHeight = addWrappedText(valueX, s_kanjiSurname[2].concat("　" + s_kanjiSurname[3]), textHeight, valueWidth) + textHeight;

            // substring throws if s_kanjiSurname[4] has fewer than eight characters. For example,
            // "19800315" shows as "1980/03/15".
            String birthdayText = s_kanjiSurname[4].substring(0, 4) + "/" +
                    s_kanjiSurname[4].substring(4, 6) + "/" +
                    s_kanjiSurname[4].substring(6, 8);

            addLabel(0, "生年月日:", 0, textHeight);
            textHeight = addLabel(0, birthdayText, valueX, textHeight) + textHeight;

            addLabel(0, "電話番号:", 0, textHeight);
            textHeight = addLabel(0, s_kanjiSurname[5], valueX, textHeight) + textHeight;

            textHeight = addLabel(0, "ﾒｰﾙｱﾄﾞﾚｽ:", 0, textHeight) + textHeight;
            // The address gets its own row. It starts at x 0 with a leading space and wraps to
            // almost the full width instead of the value column.
            textHeight = addWrappedText(0, " " + s_kanjiSurname[6], textHeight, contentWidth() - 8) + textHeight;
            String permitText;
            // Any code other than "1" or "0" shows an empty permit text.
            if ((s_kanjiSurname[7].equalsIgnoreCase("1"))) {
                permitText = ResourceStore.getDefinition(App.instance, "MAIL_PERMITOK_STR");
            } else if ((s_kanjiSurname[7].equalsIgnoreCase("0"))) {
                permitText = ResourceStore.getDefinition(App.instance, "MAIL_PERMITNG_STR");
            } else {
                permitText = "";
            }

            addLabel(0, "お得な情報:", 0, textHeight);
            textHeight = addLabel(0, permitText, measureText(0, "お得な情報:") + 20, textHeight) + textHeight;
            String maskedPassword = "";

            // Adds one asterisk per password character, so an 8-character password shows as eight
            // asterisks and only its length is visible.
            for (int i = 0; i < s_kanjiSurname[8].length(); ++i) {
                maskedPassword = maskedPassword + "*";
            }

            addLabel(0, "ﾊﾟｽﾜｰﾄﾞ :", 0, textHeight);
            textHeight = addLabel(0, maskedPassword, valueX, textHeight) + textHeight;
            // s_kanjiSurname[10] is filled only on the "03" path, from the KMG004 server response.
            if ((InputValidator.s_svPayType == "03")) {
                addLabel(0, "JMB番号:", 0, textHeight);
                textHeight = addLabel(0, s_kanjiSurname[10], valueX, textHeight) + textHeight;
            }

            textHeight = textHeight + 25;
            if ((InputValidator.s_svPayType == "02")) {
                textHeight = textHeight + layoutGap(textHeight, "KDFS02");
            } else if ((InputValidator.s_svPayType == "03")) {
                textHeight = textHeight + layoutGap(textHeight, "KDFSZ6");
            }

            textHeight = textHeight + 25;
            // The single action button, command 1, submits the registration; softkey command 0
            // goes back.
            addActionButton(1, "KDFC00", contentWidth() / 2, textHeight);
            addCommand(0, "KDFM0I");
            focusId = 1;
            setSoftKeys("戻る", "");
        }

        // ===== KMG003: Completion screen =====
        if (this.screenId == "KMG003")
        {
            // A checkCardLocked result of 8001 ends in the fatal error exit. Any other result
            // builds the screen.
            if (FelicaCard.checkCardLocked(true) == 8001) {
                InputValidator.showFatalErrorAndExit();
            } else {
                int topGap;
                if ((InputValidator.s_svPayType == "02")) {
                    topGap = layoutGap(0, "KDFS03");
                    // Initial focus is 0 for "02" and 1 for "03", where command 1 may be present.
                    focusId = 0;
                } else if ((InputValidator.s_svPayType == "03")) {
                    topGap = layoutGap(0, "KDFSZ3");
                    focusId = 1;
                } else {
                    topGap = 0;
                }

                addLabel(0, "WAON番号", 0, topGap + 25);
                addLabel(0, FelicaCard.cardNumber, 10, topGap + 50);
                textHeight = topGap + 75;
                if ((InputValidator.s_svPayType == "03")) {
                    textHeight = textHeight + addLabel(0, "JMB番号", 0, textHeight);
                    addLabel(0, s_jmbNo, 10, textHeight);
                    String jalAplDlUrl = ResourceStore.getDefinition(App.instance, "JAL_APL_DL_URL");
                    // Command 1 opens this download URL. It is added only when the definition is
                    // neither null nor empty.
                    if ((jalAplDlUrl != null) && !"".equals(jalAplDlUrl)) {
                        addCommand(1, "KDFMaE");
                    }
                }

                // Command 0 returns to the menu through onAction, which first refreshes config and
                // card state. onCancel instead resets focus and notifies waiters.
                addCommand(0, "KDFM00");
                setSoftKeys("ﾒﾆｭｰ", "");
            }
        }

        // ===== KMG004: Registration info input (JMB number and password) =====
        if (this.screenId == "KMG004")
        {
            // Fields take the width left after the 125-wide label column and an 8 margin.
            int fieldWidth = contentWidth() - 133;
            textHeight = layoutGap(0, "KDFS09");
            addLabel(0, "JMB番号", 0, textHeight);
            // Field 2 holds the number and field 3 the password. onAction reads them into
            // inputValues[0] and inputValues[1].
            addField(2, "", 0, 1, 125, textHeight, fieldWidth, ResourceStore.getDefinitionInt(App.instance, "INCHK_JMB_NO_DIGIT_MAX"));

            textHeight = textHeight + 25;
            addLabel(0, "JMBﾊﾟｽﾜｰﾄﾞ", 0, textHeight);
            textHeight = textHeight + addField(3, "", 1, 1, 125, textHeight, fieldWidth, ResourceStore.getDefinitionInt(App.instance, "INCHK_JMB_PWD_DIGIT_MAX2"));

            addRadioGroup(
                    4, new String[] { App.instance.getString(R.string.hide_password), App.instance.getString(R.string.show_password) },
                    new String[] { "0", "1" }, 125, textHeight, fieldWidth,
                    new boolean[] { true }, 1);

            addCommand(1, "KDFM0O");
            addCommand(0, "KDFM0I");
            focusId = 2;
            setSoftKeys("戻る", "");
        }

        // ===== KMG008: Guardian info input =====
        if (this.screenId == "KMG008")
        {
            int sectionTop;
            // A header is drawn only when the previous screen was KMGB10. previousScreenId is read
            // here during construction, so a caller must set it before building this screen for it
            // to count.
            if ("KMGB10".equals(BaseScreen.previousScreenId)) {
                sectionTop = drawHeader("KDFBZ4");
            } else {
                sectionTop = 0;
            }

            sectionTop = layoutGap(sectionTop, "KDFS94") + sectionTop;
            // The first row sits 25 below the end of the optional header and the KDFS94 text.
            textHeight = sectionTop + 25;
            addLabel(0, "漢字氏名", 0, textHeight);
            addLabel(0, "姓", 105, textHeight);
            addField(2, "", 0, 4, 128, textHeight, 182, ResourceStore.getDefinitionInt(App.instance, "INCHK_KNJSNAME_DIGIT_MAX") / 2);
            textHeight = sectionTop + 50;
            addLabel(0, "名", 105, textHeight);
            addField(3, "", 0, 4, 128, textHeight, 182, ResourceStore.getDefinitionInt(App.instance, "INCHK_KNJNAME_DIGIT_MAX") / 2);
            textHeight = sectionTop + 75;
            addLabel(0, "カナ氏名", 0, textHeight);
            addLabel(0, "姓", 105, textHeight);
            addField(4, "", 0, 4, 128, textHeight, 182, ResourceStore.getDefinitionInt(App.instance, "INCHK_KANASNAME_DIGIT_MAX") / 2);
            textHeight = sectionTop + 100;
            addLabel(0, "名", 105, textHeight);
            addField(5, "", 0, 4, 128, textHeight, 182, ResourceStore.getDefinitionInt(App.instance, "INCHK_KANANAME_DIGIT_MAX") / 2);

            textHeight = sectionTop + 125;
            addLabel(0, "保護者続柄", 0, textHeight);
            // Entry 0 stays empty, so an untouched selector yields "", which onAction rejects with
            // KMMZ6U. Entries 1 to 5 use the relationship definitions for both value and label.
            String[] selectorValues = new String[] { "", "", "", "", "", "" };
            String[] selectorLabels = new String[] { "", "", "", "", "", "" };
            selectorValues[1] = ResourceStore.getDefinition(App.instance, "RELATIONSHIP_FATHER_STR");
            selectorValues[2] = ResourceStore.getDefinition(App.instance, "RELATIONSHIP_MOTHER_STR");
            selectorValues[3] = ResourceStore.getDefinition(App.instance, "RELATIONSHIP_GRANDFATHER_STR");
            selectorValues[4] = ResourceStore.getDefinition(App.instance, "RELATIONSHIP_GRANDMOTHER_STR");
            selectorValues[5] = ResourceStore.getDefinition(App.instance, "RELATIONSHIP_OTHER_STR");
            selectorLabels[1] = ResourceStore.getDefinition(App.instance, "RELATIONSHIP_FATHER_STR");
            selectorLabels[2] = ResourceStore.getDefinition(App.instance, "RELATIONSHIP_MOTHER_STR");
            selectorLabels[3] = ResourceStore.getDefinition(App.instance, "RELATIONSHIP_GRANDFATHER_STR");
            selectorLabels[4] = ResourceStore.getDefinition(App.instance, "RELATIONSHIP_GRANDMOTHER_STR");
            selectorLabels[5] = ResourceStore.getDefinition(App.instance, "RELATIONSHIP_OTHER_STR");
            
            addSelector(6, selectorValues, selectorLabels, null, 1, 128, textHeight, 182, new boolean[6], 0);
            addCommand(1, "KDFM0Q");
            addCommand(0, "KDFM0I");
            focusId = 2;
            setSoftKeys("戻る", "");
        }

        // =============================================================
        // ===== KMG400: Model change password and identity verification input =====
        // =============================================================
        if (this.screenId == "KMG400")
        {
            // The device-change password takes three fields of 3 characters each, ids 3 to 5, on
            // one row, with dashes at x 95 and 205 between them.
            int topGap = layoutGap(0, "KDFS40");
            addLabel(0, "機種変更反映用ﾊﾟｽﾜｰﾄﾞ", 0, topGap + 25);
            textHeight = topGap + 50;
            addField(3, "", 0, 2, 0, textHeight, 90, 3);
            addLabel(0, "-", 95, textHeight);
            addField(4, "", 0, 2, 110, textHeight, 90, 3);
            addLabel(0, "-", 205, textHeight);
            addField(5, "", 0, 2, 220, textHeight, 90, 3);
            textHeight = topGap + 75;
            // Places the section heading below the KDFS43 text. For example, topGap 40 and a
            // 30-high block give 115 + 30 + 50 = 195.
            textHeight = layoutGap(textHeight, "KDFS43") + textHeight + 50;
            textHeight = addLabel(0, "■本人認証", 0, textHeight) + textHeight + 25;
            int sectionTop = layoutGap(textHeight, "KDFS46") + textHeight;
            textHeight = sectionTop + 25;
            // The identity fields 6 to 9 take kana surname, kana name, birthday and phone, and
            // onAction reads them by those ids.
            addLabel(0, "カナ氏名", 0, textHeight);
            addLabel(0, "姓", 105, textHeight);
            addField(6, "", 0, 4, 128, textHeight, 182, ResourceStore.getDefinitionInt(App.instance, "INCHK_KANASNAME_DIGIT_MAX") / 2);
            textHeight = sectionTop + 50;
            addLabel(0, "名", 105, textHeight);
            addField(7, "", 0, 4, 128, textHeight, 182, ResourceStore.getDefinitionInt(App.instance, "INCHK_KANANAME_DIGIT_MAX") / 2);
            textHeight = sectionTop + 75;
            addLabel(0, "生年月日", 0, textHeight);
            addField(8, "", 0, 1, 105, textHeight, 205, ResourceStore.getDefinitionInt(App.instance, "INCHK_BIRTHDAY_DIGIT_CONST"));
            textHeight = sectionTop + 100;
            textHeight = layoutGap(textHeight, "KDFS04") + textHeight;
            addLabel(0, "電話番号", 0, textHeight);
            addField(9, "", 0, 1, 105, textHeight, 205, ResourceStore.getDefinitionInt(App.instance, "INCHK_TELNO_DIGIT_MAX"));
            // This trailing text's height is not added to textHeight because nothing is laid out
            // below it.
            layoutGap(textHeight + 25, "KDFS47");
            // Command 1 submits, command 2 opens the inquiry URL and command 0 goes back.
            addCommand(1, "KDFM0O");
            addCommand(2, "KDFMi6");
            addCommand(0, "KDFM0I");
            focusId = 3;
            setSoftKeys("戻る", "");
        }

        // ===== KMG402: Model change completed =====
        if (this.screenId == "KMG402")
        {
            // Marks the device-change flow as done, so the KMGZ00 menu later sends the user home
            // instead of rechecking. Message dialog 100, tagged with this screen id, is shown
            // before config is fetched again and display points are reloaded.
            s_isRegistering = true;
            new MessageDialog(100, this.screenId).show();
            App.fetchConfig(false, true);
            InputValidator.loadDisplayPoint(true);
        }

        // ===== KMGZ00: Card startup menu screen =====
        if (this.screenId == "KMGZ00")
        {
            // Local alias of the static array, so writes here also update s_hasServiceCode for
            // onAction.
            boolean[] hasServiceCode = s_hasServiceCode;

            if (FelicaCard.checkCardLocked(true) == 8001) {
                App.exitApp();
            }

            boolean isCardCheckSucceeded;
            try {
                // Each flag is the result of isServiceCodeActive for codes 1 and 2; the if/else
                // only copies the boolean. If either check throws, both flags fall back to false,
                // which leaves every menu command visible.
                if ((hasServiceCode[0] = InputValidator.isServiceCodeActive(1))) {
                    isCardCheckSucceeded = true;
                } else {
                    isCardCheckSucceeded = false;
                }

                hasServiceCode[0] = isCardCheckSucceeded;
                if (InputValidator.isServiceCodeActive(2)) {
                    isCardCheckSucceeded = true;
                } else {
                    isCardCheckSucceeded = false;
                }

                hasServiceCode[1] = isCardCheckSucceeded;
            } catch (Exception e) {
                hasServiceCode[0] = false;
                hasServiceCode[1] = false;
            }

            // Commands 1 and 2 start registration for pay types "02" and "03", command 3 opens
            // device change and command 4 opens a handling URL. The flags then hide the commands
            // that do not apply.
            layoutGap(0, "KDFSZ0");
            addCommand(1, "KDFMa0");
            addCommand(2, "KDFMaC");
            addCommand(3, "KDFMa3");
            focusId = 1;
            // Flags {true, false} hide command 3 and keep focus on 1. Flags {false, true} hide 1
            // and 2 and move focus to 3. Flags {true, true} hide 1, 2 and 3 and leave focus on 3.
            if (hasServiceCode[0] == true) {
                hideItem(3);
            }

            if (hasServiceCode[1] == true) {
                hideItem(1);
                hideItem(2);
                focusId = 3;
            }

            addCommand(4, "KDFMa9");
            setSoftKeys("", "終了");
        }

        // ===== JMBNO_REGIST: JMB link status check =====
        if (this.screenId == "JMBNO_REGIST")
        {
            // Runs the link check first. The loop then reacts to each result, possibly sending
            // "20150" or running the check again, until a branch returns.
            ScreenState param = new ScreenState();
            param.count = 0;
            param.enabled = false;
            int result = WaonTransaction.executeCheck(param);
            // jmbLnkSt keeps the status from the previous pass. A 0 result that follows status "3"
            // therefore shows the cancel message instead of KMG003.
            String jmbLnkSt = null;

            while (true) {
                // Response of the most recent request, read again on every pass.
                Hashtable respData = WaonTransaction.savedResponse;
                if (result == 0)
                {
                    if ("3".equals(jmbLnkSt)) {
                        DialogLauncher.showMessage(100, "KMG101_CANCEL");
                        return;
                    }

                    if (respData.get("w_security_cd") != null) {
                        String securityCode = (String)respData.get("w_security_cd");
                        securityCode.getClass();
                    }

                    if (respData.get("jmb_no") != null) {
                        // s_jmbNo is replaced only when the response has jmb_no; otherwise it
                        // keeps its earlier value.
                        s_jmbNo = ((String)respData.get("jmb_no")).toString();
                    }

                    new RegistrationScreen("KMG003").show();
                    return;
                }

                if (result == -1) {
                    App.exitApp();
                    return;
                }

                if (result == -2) {
                    s_isRegistering = false;
                    returnHome();
                    return;
                }

                // Only -5 gets past this check. Results 0, -1 and -2 are handled above, and every
                // other result, including -3, ends in the fatal error exit.
                if (result == -3 || result != -5) {
                    InputValidator.showFatalErrorAndExit();
                    return;
                }

                // No link status in the response counts as "2"
                if (respData == null || respData.get("jmb_lnk_st") == null) {
                    jmbLnkSt = "2";
                } else {
                    jmbLnkSt = ((String)respData.get("jmb_lnk_st")).toString();
                }

                // Statuses "0", "1" and "2" rerun the check, "3" sends "20150" and loops to judge
                // its result, and any other status is fatal. For example, status "1" followed by a
                // 0 result opens KMG003, while status "3" followed by a 0 result shows
                // KMG101_CANCEL.
                if (!"0".equals(jmbLnkSt) && !"1".equals(jmbLnkSt) && !"2".equals(jmbLnkSt))
                {
                    if ("3".equals(jmbLnkSt))
                    {
                        // Each request gets a fresh ScreenState with count 0 and enabled false,
                        // the settings every request in this class uses.
                        param = new ScreenState();
                        param.count = 0;
                        param.enabled = false;
                        result = WaonTransaction.execute("20150", param);
                        continue;
                    }

                    InputValidator.showFatalErrorAndExit();
                    return;
                }

                param = new ScreenState();
                param.count = 0;
                param.enabled = false;
                result = WaonTransaction.executeCheck(param);
            }
        }
    }

    @Override
    public final void onCancel()
    {
        // KMG001: clear input values and restore previous screen
        if ((screenId == "KMG001"))
        {
            for (int i = 0; i < s_kanjiSurname.length; ++i) {
                s_kanjiSurname[i] = "";
            }

            goBack();
        }
        // KMG003: wake the waiting thread
        else if ((screenId == "KMG003"))
        {
            // focusId is reset before notify so the woken thread sees focus 0. notify needs this
            // screen's monitor, which is why the call sits in a synchronized block.
            focusId = 0;
            synchronized (this) {
                notify();
                return;
            }
        }
        else
        {
            // All other screens, KMG001 and KMG003 aside, use the base back behaviour.
            super.onCancel();
        }
    }

    /**
     * Processes user actions for each screen.
     */
    @Override
    public final void onAction(int commandNumber)
    {
        // Each block below handles one screen id. As in the constructor, only the block matching
        // this screen's id runs, and the ids are compared with ==. inputValues is shared by the
        // KMG004 and KMG008 blocks.
        String[] inputValues;

        // ===== KMG000 onAction =====
        if (screenId == "KMG000")
        {
            String prefix;
            String urlKey;

            // Command 2 is the second action button, so it goes back like softkey 0. Command 1
            // opens the first input screen for the pay type, and any higher command is a rule
            // button.
            if (commandNumber == 0 || commandNumber == 2)
            {
                goBack();
            }
            else if (commandNumber == 1)
            {
                if ((InputValidator.s_svPayType == "02")) {
                    // Pay type "02" goes straight to the details form. "03" first asks for the
                    // number and password on KMG004, whose response prefills that form.
                    new RegistrationScreen("KMG001").show();
                } else if ((InputValidator.s_svPayType == "03")) {
                    new RegistrationScreen("KMG004").show();
                }
            }
            else
            {
                if ((InputValidator.s_svPayType == "02")) {
                    prefix = "WEB_ACS_SERVICE_RULE_URL";
                } else if ((InputValidator.s_svPayType == "03")) {
                    prefix = "WEB_JAL_SERVICE_RULE_URL";
                } else {
                    prefix = null;
                }

                // Command n opens the definition at prefix + (n - 2): command 3 reads suffix 1 and
                // command 5 reads suffix 3.
                urlKey = prefix + (commandNumber - 2);
                InputValidator.openUrl(ResourceStore.getDefinition(App.instance, urlKey));
            }
        }

        // ===== KMG001 onAction =====
        if (screenId == "KMG001")
        {
            if (commandNumber == 0)
            {
                // Clear input values and restore previous screen
                for (int i = 0; i < s_kanjiSurname.length; ++i) {
                    s_kanjiSurname[i] = "";
                }

                goBack();
            }

            if (commandNumber == 1)
            {
                // Copies fields 2 to 11 into indexes 0 to 9 in order. Field 12, the visibility
                // radio, is not read.
                for (int i = 0; i < 10; ++i) {
                    s_kanjiSurname[i] = readField(i + 2);
                }

                // Both password fields are cleared right after reading, so they come back empty
                // whatever the validators decide. The typed values survive only in indexes 8 and
                // 9.
                clearField(10);
                clearField(11);

                // Validate input values (names, birthday, phone number, e-mail, password)
                if (!InputValidator.validateKanjiSurname(s_kanjiSurname[0]))
                    return;
                // Checks stop at the first failure and return with this screen still open. The
                // permit choice at index 7 is not checked here.
                if (!InputValidator.validateKanjiName(s_kanjiSurname[1]))
                    return;
                if (!InputValidator.validateKanaSurname(s_kanjiSurname[2]))
                    return;
                if (!InputValidator.validateKanaName(s_kanjiSurname[3]))
                    return;
                if (!InputValidator.validateBirthday(s_kanjiSurname[4]))
                    return;
                if (!InputValidator.validateTelNo(s_kanjiSurname[5]))
                    return;
                if (!InputValidator.validateEmail(s_kanjiSurname[6]))
                    return;
                if (!InputValidator.validatePasswordPair(s_kanjiSurname[8], s_kanjiSurname[9]))
                    return;

                // isAdult decides from the birthday whether the guardian screen KMG008 comes
                // between input and confirmation.
                if (!InputValidator.isAdult(s_kanjiSurname[4]))
                {
                    // Minor: go to guardian info input (KMG008)
                    BaseScreen screen = new RegistrationScreen("KMG008");
                    // The KMG008 constructor has already read previousScreenId for its header
                    // check. This value therefore affects only KMG008's onAction, which then
                    // continues to KMG002 instead of KMGB11.
                    BaseScreen.previousScreenId = screenId;
                    screen.show();
                    System.gc();
                }
                else
                {
                    // Adult: go to confirmation screen (KMG002)
                    RegistrationScreen screen = new RegistrationScreen("KMG002");
                    screen.show();
                    System.gc();
                }
            }
        }

        // ===== KMG002 onAction =====
        if (screenId == "KMG002")
        {
            if (commandNumber == 1)
            {
                ScreenState param = new ScreenState();
                param.put("knj_sname", s_kanjiSurname[0]);
                param.put("knj_name", s_kanjiSurname[1]);
                param.put("kana_sname", s_kanjiSurname[2]);
                param.put("kana_name", s_kanjiSurname[3]);
                param.put("birthday", s_kanjiSurname[4]);
                param.put("tel_no", s_kanjiSurname[5]);
                param.put("mail_add_mobile", s_kanjiSurname[6]);
                // The permit code is sent with a leading zero, so "1" becomes "01".
                param.put("mail_permit", "0" + s_kanjiSurname[7]);

                // Only the SHA-1 hex of the password goes into the request. The confirmation at
                // index 9 is not sent.
                String pwdHash = InputValidator.sha1Hex(s_kanjiSurname[8]);
                param.put("pwd", pwdHash);

                if ((InputValidator.s_svPayType == "03")) {
                    // jmb_no is sent only for pay type "03", where KMG004 filled index 10.
                    param.put("jmb_no", s_kanjiSurname[10]);
                }

                param.count = 0;
                param.enabled = false;
                int result;
                // The pay type picks the request code. With neither pay type, no request is sent
                // and result stays 0, which then opens no screen.
                if ((InputValidator.s_svPayType == "02")) {
                    result = WaonTransaction.executeNoRetry("01120", param);
                } else if ((InputValidator.s_svPayType == "03")) {
                    result = WaonTransaction.executeNoRetry("01150", param);
                } else {
                    result = 0;
                }

                // For "02", result 0 opens KMG003. For "03", the JMBNO_REGIST constructor runs the
                // link-check loop itself and shows the next screen, so that object is never shown.
                // Result -1 exits, -2 resets s_isRegistering and goes home, and other results
                // leave this screen open.
                if (result == 0) {
                    Hashtable response = WaonTransaction.savedResponse;
                    if (response.get("w_security_cd") != null) {
                        String securityCode = (String) response.get("w_security_cd");
                        securityCode.getClass();
                    }

                    if ((InputValidator.s_svPayType == "02")) {
                        new RegistrationScreen("KMG003").show();
                    } else if ((InputValidator.s_svPayType == "03")) {
                        new RegistrationScreen("JMBNO_REGIST");
                    }
                } else if (result == -1) {
                    App.exitApp();
                } else if (result == -2) {
                    s_isRegistering = false;
                    returnHome();
                }
            } else if (commandNumber == 0) {
                goBack();
            }
        }

        // ===== KMG003 onAction =====
        if (screenId == "KMG003")
        {
            if (commandNumber == 0)
            {
                // Refreshes config, sets TelopScreen.centerPoints to "-" and rechecks the card
                // before going home.
                App.fetchConfig(false, true);
                TelopScreen.centerPoints = "-";
                FelicaCard.checkCardLocked(true);
                returnHome();
            } else if (commandNumber == 1) {
                // Command 1 exists only when this URL definition is non-empty.
                String jalAplDlUrl = ResourceStore.getDefinition(App.instance, "JAL_APL_DL_URL");
                InputValidator.openUrl(jalAplDlUrl);
            }
        }

        // ===== KMG004 onAction =====
        String jmbNoField;
        String jmbPwdField;
        if (screenId == "KMG004")
        {
            // Every command on this screen, back included, makes a fresh array of 11 empty
            // strings, so values from an earlier attempt are gone. A successful request then fills
            // it for KMG001.
            s_kanjiSurname = new String[11];
            for (int i = 0; i < s_kanjiSurname.length; ++i) {
                s_kanjiSurname[i] = "";
            }

            if (commandNumber == 0) {
                goBack();
            }

            // Only command 1 goes on; command 0 has already gone back.
            if (commandNumber != 1) return;

            inputValues = new String[2];
            for (int i = 0; i <= 1; ++i) {
                inputValues[i] = readField(i + 2);
            }

            // The password field is cleared once read, so it is empty again if a check below
            // fails.
            clearField(3);

            jmbNoField = inputValues[0];
            // Checks run in order, and each failure shows its own message: number present, length,
            // digits only, then password present, length in range and allowed characters.
            if (!InputValidator.isPresent(jmbNoField)) {
                InputValidator.showMessage("KMMZ6B");
                return;
            }

            // The number passes if hasByteLength holds for the configured maximum or, failing
            // that, for the configured minimum.
            if (!InputValidator.hasByteLength(ResourceStore.getDefinitionInt(App.instance, "INCHK_JMB_NO_DIGIT_MAX"), jmbNoField))
            {
                if (!InputValidator.hasByteLength(ResourceStore.getDefinitionInt(App.instance, "INCHK_JMB_NO_DIGIT_MIN"), jmbNoField)) {
                    InputValidator.showMessage("KMMZ6C");
                    return;
                }
            }

            if (!InputValidator.isDigits(jmbNoField)) {
                InputValidator.showMessage("KMMZ6D");
                return;
            }

            jmbPwdField = inputValues[1];
            if (!InputValidator.isPresent(jmbPwdField)) {
                InputValidator.showMessage("KMMZ6E");
                return;
            }

            if (!InputValidator.isByteLengthInRange(ResourceStore.getDefinitionInt(App.instance, "INCHK_JMB_PWD_DIGIT_MIN"), ResourceStore.getDefinitionInt(App.instance, "INCHK_JMB_PWD_DIGIT_MAX2"), jmbPwdField)) {
                InputValidator.showMessage("KMMZ6F");
                return;
            }

            int fieldLen = jmbPwdField.length();
            int j = 0;

            // Scans the password one character at a time. Reaching the end with no break means
            // every character passed and the request is sent; the first disallowed character
            // breaks out to the KMMZ6G message.
            while (true) {
                if (j >= fieldLen)
                {
                    // A 7-digit JMB number is sent zero-padded
                    if (inputValues[0].length() == 7) {
                        // For example, "1234567" is sent as "001234567".
                        inputValues[0] = "00" + inputValues[0];
                    }

                    ScreenState paramData = new ScreenState();
                    paramData.put("jmb_no", inputValues[0]);
                    paramData.put("jmb_pwd", inputValues[1]);
                    paramData.count = 0;
                    paramData.enabled = false;

                    // Request 01140 carries the number and password. On result 0, the response's
                    // names, birthday, phone, mail and jmb_no replace the empty slots, so KMG001
                    // opens prefilled.
                    int result = WaonTransaction.executeNoRetry("01140", paramData);
                    if (result == 0)
                    {
                        Hashtable response = WaonTransaction.savedResponse;
                        if (response.get("jmb_kanji_sei") != null) {
                            s_kanjiSurname[0] = ((String)response.get("jmb_kanji_sei")).toString();
                        }

                        if (response.get("jmb_kanji_mei") != null) {
                            s_kanjiSurname[1] = ((String)response.get("jmb_kanji_mei")).toString();
                        }

                        if (response.get("jmb_kana_sei") != null) {
                            s_kanjiSurname[2] = ((String)response.get("jmb_kana_sei")).toString();
                        }

                        if (response.get("jmb_kana_mei") != null) {
                            s_kanjiSurname[3] = ((String)response.get("jmb_kana_mei")).toString();
                        }

                        if (response.get("jmb_bdt") != null) {
                            s_kanjiSurname[4] = ((String)response.get("jmb_bdt")).toString();
                        }

                        if (response.get("jmb_tel_no") != null) {
                            s_kanjiSurname[5] = ((String)response.get("jmb_tel_no")).toString();
                        }

                        StringBuilder mailAddress = new StringBuilder();
                        if (response.get("jmb_mob_add_local_part") != null) {
                            mailAddress.append(((String)response.get("jmb_mob_add_local_part")).toString());
                        }

                        if (response.get("jmb_mob_add_domain_part") != null) {
                            mailAddress.append("@");
                            mailAddress.append(((String)response.get("jmb_mob_add_domain_part")).toString());
                        }

                        s_kanjiSurname[6] = mailAddress.toString();
                        if (response.get("jmb_no") != null) {
                            s_kanjiSurname[10] = ((String)response.get("jmb_no")).toString();
                        }

                        RegistrationScreen screen = new RegistrationScreen("KMG001");
                        screen.show();
                    } else if (result == -1) {
                        App.exitApp();
                    } else if (result == -2) {
                        s_isRegistering = false;
                        returnHome();
                    }

                    System.gc();
                    return;
                }

                char jmbPwdChar = jmbPwdField.charAt(j);
                // Allows ASCII a to z, A to Z, 0 to 9 and a fixed list of punctuation given by
                // character code. Any other character, a space included, stops the scan.
                if (((jmbPwdChar < 97) || (jmbPwdChar > 122)) && ((jmbPwdChar < 65) || (jmbPwdChar > 90)) && ((jmbPwdChar < 48) || (jmbPwdChar > 57)) && (jmbPwdChar != 33) && (jmbPwdChar != 34) && (jmbPwdChar != 35) && (jmbPwdChar != 36) && (jmbPwdChar != 37) && (jmbPwdChar != 38) && (jmbPwdChar != 40) && (jmbPwdChar != 41) && (jmbPwdChar != 43) && (jmbPwdChar != 44) && (jmbPwdChar != 45) && (jmbPwdChar != 46) && (jmbPwdChar != 47) && (jmbPwdChar != 58) && (jmbPwdChar != 59) && (jmbPwdChar != 60) && (jmbPwdChar != 61) && (jmbPwdChar != 62) && (jmbPwdChar != 64) && (jmbPwdChar != 91) && (jmbPwdChar != 93) && (jmbPwdChar != 94) && (jmbPwdChar != 95) && (jmbPwdChar != 123)) {
                    break;
                }

                ++j;
            }

            InputValidator.showMessage("KMMZ6G");
            return;
        }

        // KMG008 onAction
        if ((screenId == "KMG008"))
        {
            // Command 0 goes back and execution continues, but only command 1 reads the fields.
            if (commandNumber == 0)
            {
                goBack();
            }

            inputValues = new String[6];
            if (commandNumber == 1)
            {
                // Fields 2 to 6 hold the guardian names and the relationship selector. The values
                // stay in inputValues and are never stored in s_kanjiSurname.
                for (int i = 0; i <= 5; ++i) {
                    inputValues[i] = readField(i + 2);
                }

                if (!InputValidator.validateKanjiSurname(inputValues[0])) {
                    return;
                }

                if (!InputValidator.validateKanjiName(inputValues[1])) {
                    return;
                }

                if (!InputValidator.validateKanaSurname(inputValues[2])) {
                    return;
                }

                if (!InputValidator.validateKanaName(inputValues[3])) {
                    return;
                }

                // An untouched relationship selector gives its empty first entry, which fails this
                // check.
                if (!InputValidator.isPresent(inputValues[4]))
                {
                    InputValidator.showMessage("KMMZ6U");
                    return;
                }

                // Coming from KMGB10 continues to KMGB11; coming from KMG001 continues to the
                // KMG002 confirmation.
                if ("KMGB10".equals(BaseScreen.previousScreenId))
                {
                    WaonScreen waonScreen = new WaonScreen("KMGB11");
                    waonScreen.show();
                    System.gc();
                }
                else
                {
                    RegistrationScreen registrationScreen = new RegistrationScreen("KMG002");
                    registrationScreen.show();
                    System.gc();
                }
            }
        }

        // KMG400 onAction
        if (screenId == "KMG400")
        {
            if (commandNumber == 1)
            {
                String modelChangePwd1 = readField(3);
                String modelChangePwd2 = readField(4);
                String modelChangePwd3 = readField(5);
                // Each part must have a third of INCHK_KSHPWD_DIGIT_CONST bytes; a definition of 9
                // gives 3 per part, matching the 3-character fields.
                int modelChangePwdLen = ResourceStore.getDefinitionInt(App.instance, "INCHK_KSHPWD_DIGIT_CONST") / 3;

                // Validate the three model change password parts, then identity fields
                if (!InputValidator.isPresent(modelChangePwd1) || !InputValidator.isPresent(modelChangePwd2) || !InputValidator.isPresent(modelChangePwd3)) {
                    // Each failed password check shows one message and stops. The identity
                    // validators then run in order and stop at the first false.
                    InputValidator.showMessage("KMMZ2H");
                } else if (!InputValidator.isAlphanumeric(modelChangePwd1) || !InputValidator.isAlphanumeric(modelChangePwd2) || !InputValidator.isAlphanumeric(modelChangePwd3)) {
                    InputValidator.showMessage("KMMZ2J");
                } else if (!InputValidator.hasByteLength(modelChangePwdLen, modelChangePwd1) || !InputValidator.hasByteLength(modelChangePwdLen, modelChangePwd2) || !InputValidator.hasByteLength(modelChangePwdLen, modelChangePwd3)) {
                    InputValidator.showMessage("KMMZ2I");
                } else if (!InputValidator.validateKanaSurname(readField(6))
                        || !InputValidator.validateKanaName(readField(7))
                        || !InputValidator.validateBirthday(readField(8))
                        || !InputValidator.validateTelNo(readField(9))) {
                    // The validators report the error themselves
                } else {
                    HashMap hashMapInput = new HashMap();
                    // The three parts are joined without separators: "abc", "def" and "ghi" give
                    // "abcdefghi".
                    hashMapInput.put("model_chng_pwd", readField(3) + readField(4) + readField(5));
                    hashMapInput.put("kana_sname", readField(6));
                    hashMapInput.put("kana_name", readField(7));
                    hashMapInput.put("birthday", readField(8));
                    hashMapInput.put("tel_no", readField(9));

                    ScreenState param = new ScreenState();
                    param.put("model_chng_pwd", (String)hashMapInput.get("model_chng_pwd"));
                    param.put("kana_sname", (String)hashMapInput.get("kana_sname"));
                    param.put("kana_name", (String)hashMapInput.get("kana_name"));
                    param.put("birthday", (String)hashMapInput.get("birthday"));
                    param.put("tel_no", (String)hashMapInput.get("tel_no"));
                    param.count = 0;
                    param.enabled = false;
                    // Request 18110 uses executeWithRetry. Only result 0 is handled here, so any
                    // other result leaves KMG400 open with no further action.
                    int result = WaonTransaction.executeWithRetry("18110", param);

                    if (result == 0) {
                        Hashtable respData = WaonTransaction.savedResponse;
                        hashMapInput.put("waon_bl", (String)respData.get("waon_bl"));
                        hashMapInput.put("waon_point_bl", (String)respData.get("waon_point_bl"));
                        hashMapInput.put("ap_type", (String)respData.get("ap_type"));

                        // The two-argument constructor builds no screen content, so KMG401 is laid
                        // out here from outside and m_data is set before show. Its onAction needs
                        // m_data to send the same identity values again with 18120.
                        RegistrationScreen registrationScreen = new RegistrationScreen("KMG401", 0);
                        registrationScreen.m_data = hashMapInput;
                        // The heading gap depends on ap_type from the response: "02" uses KDFS41,
                        // "03" uses KDFS44 and anything else draws none. A 25 step is then added
                        // below it.
                        int rowY = ("02".equals(hashMapInput.get("ap_type")) ? registrationScreen.layoutGap(0, "KDFS41")
                                : "03".equals(hashMapInput.get("ap_type")) ? registrationScreen.layoutGap(0, "KDFS44") : 0) + 25;
                        // Each label row adds the height addLabel returns before the value row.
                        // Balances are shown through formatPoint.
                        rowY += registrationScreen.addLabel(0, "WAON残高", 0, rowY);
                        registrationScreen.addLabel(0, InputValidator.formatPoint((String)hashMapInput.get("waon_bl")), 0, rowY);
                        rowY += 25;
                        // The point balance row appears only for ap_type "02".
                        if ("02".equals(hashMapInput.get("ap_type"))) {
                            rowY += registrationScreen.addLabel(0, "WAONﾎﾟｲﾝﾄ残高", 0, rowY);
                            String waonPointBl = InputValidator.formatPoint((String)hashMapInput.get("waon_point_bl")).concat("ﾎﾟｲﾝﾄ");
                            registrationScreen.addLabel(0, waonPointBl, 0, rowY);
                        }

                        int centerX = registrationScreen.contentWidth() / 2;
                        rowY += 25;
                        // Command 1 is the confirm button that sends 18120; command 0 goes back.
                        registrationScreen.addActionButton(1, "KDFC43", centerX, rowY);
                        registrationScreen.addCommand(0, "KDFM0I");
                        registrationScreen.focusId = 1;
                        registrationScreen.setSoftKeys("戻る", "");
                        registrationScreen.show();
                    }
                }
            }

            if (commandNumber == 2)
            {
                String inquiryUrl = ResourceStore.getDefinition(App.instance, "INQUIRY_TEL_URL");
                InputValidator.openUrl(inquiryUrl);
            }

            if (commandNumber == 0)
            {
                goBack();
            }
        }

        // KMG401 onAction
        if (screenId == "KMG401")
        {
            // m_data was set by KMG400 onAction when this screen was built, and it carries the
            // same five identity values sent with 18110.
            HashMap hashMapInput = m_data;

            if (commandNumber == 1)
            {
                ScreenState param = new ScreenState();
                param.put("model_chng_pwd", (String)hashMapInput.get("model_chng_pwd"));
                param.put("kana_sname", (String)hashMapInput.get("kana_sname"));
                param.put("kana_name", (String)hashMapInput.get("kana_name"));
                param.put("birthday", (String)hashMapInput.get("birthday"));
                param.put("tel_no", (String)hashMapInput.get("tel_no"));
                param.count = 0;
                param.enabled = false;

                // Result 0 opens KMG402, -1 shows the fatal error and exits, and -2 resets
                // s_isRegistering and goes home. Other results leave this screen open.
                int result = WaonTransaction.executeNoRetry("18120", param);

                // Handle 18120 response
                if (result == 0) {
                    RegistrationScreen registrationScreen = new RegistrationScreen("KMG402");
                    registrationScreen.show();
                } else if (result == -1) {
                    InputValidator.showFatalErrorAndExit();
                } else if (result == -2) {
                    s_isRegistering = false;
                    returnHome();
                }
            }

            if (commandNumber == 0)
            {
                goBack();
            }
        }

        // KMGZ00 onAction
        if (screenId == "KMGZ00")
        {
            boolean[] hasServiceCode = s_hasServiceCode;
            // Registration commands work only while service code 2 is inactive, the same condition
            // under which the constructor shows them. The chosen command sets the pay type that
            // every later screen checks.
            if (hasServiceCode[1] == false && (commandNumber == 1 || commandNumber == 2))
            {
                if (commandNumber == 1) {
                    InputValidator.s_svPayType = "02";
                }

                if (commandNumber == 2) {
                    InputValidator.s_svPayType = "03";
                }

                new RegistrationScreen("KMG000").show();
            }

            // Device change works only while service code 1 is inactive.
            if (hasServiceCode[0] == false) {
                if (commandNumber == 3) {
                    new RegistrationScreen("KMG400").show();
                }
            }

            // Command 4 opens the handling URL and returns before the state refresh below.
            if (commandNumber == 4) {
                InputValidator.openUrl(ResourceStore.getDefinition(App.instance, "HANDLING_URL_ANDROID_STR"));
                return;
            }

            // Every command other than 4 reaches this point, including 1 to 3 after opening their
            // screen. With s_isRegistering set, the card is rechecked and the user goes home
            // instead of the menu being refreshed.
            if (s_isRegistering == true) {
                FelicaCard.checkCardLocked(true);
                returnHome();
                return;
            }

            // Otherwise both flags are read again and the menu hides commands that no longer
            // apply. Focus moves off a hidden command: 3 moves to 1 when command 3 hides, and 1
            // moves to 3 when 1 and 2 hide. An exception is ignored, and flags set before it keep
            // their new values.
            boolean isCardCheckSucceeded;
            try {
                // A checkCardLocked result of 8001 calls App.exitApp.
                if (FelicaCard.checkCardLocked(true) == 8001) {
                    App.exitApp();
                }

                if (hasServiceCode[0] = InputValidator.isServiceCodeActive(1)) {
                    isCardCheckSucceeded = true;
                } else {
                    isCardCheckSucceeded = false;
                }

                hasServiceCode[0] = isCardCheckSucceeded;
                if (hasServiceCode[0] == true)
                {
                    hideItem(3);
                    if (focusId == 3) {
                        focusId = 1;
                    }
                }

                if (InputValidator.isServiceCodeActive(2)) {
                    isCardCheckSucceeded = true;
                } else {
                    isCardCheckSucceeded = false;
                }

                hasServiceCode[1] = isCardCheckSucceeded;
                if (hasServiceCode[1] == true)
                {
                    hideItem(1);
                    hideItem(2);
                    if (focusId == 1) {
                        focusId = 3;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates the screen through the base constructor only, with no per-screen layout; KMG400 uses
     * it for KMG401 and lays out the content itself. mode is not used.
     */
    public RegistrationScreen(String screenId, int mode) {
        super(screenId);
    }
}
