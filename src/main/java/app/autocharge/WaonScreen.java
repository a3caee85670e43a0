/*
 * Builds and drives a family of account screens: the constructor resolves a screen id and lays out
 * headers, texts, input fields, buttons and menu entries for it, and onOption reacts to the option
 * id chosen on that same screen. Data entered on one screen reaches the next through static fields
 * such as subscriberInput, limitInfo, pointInfo, reissueInput, identityInput and ruleText, so a
 * confirmation or result screen only works after the screen that fills its field has run. Server
 * calls go through WaonTransaction; their integer result picks the next screen, and response
 * fields are read from WaonTransaction.response right after a zero result. Layout threads a
 * running y coordinate, adding the height that each drawing call returns.
 */
package app.autocharge;

import androidx.lifecycle.AppHelpers;
import androidx.lifecycle.CenterClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.felica.ActionInfo;
import app.felica.BaseScreen;
import app.felica.ButtonTask;
import app.felica.FelicaCard;
import app.felica.FormRowTask;
import app.felica.InputValidator;
import app.felica.LoginScreen;
import app.felica.MessageDialog;
import app.felica.ResourceStore;
import app.felica.ScreenState;
import app.felica.SplashAnimation;
import app.felica.ViewBuilder;
import app.felica.WaonCard;
import app.felica.WaonTransaction;

import waon.app.App;

public final class WaonScreen extends BaseScreen {
   /**
    * Id of the screen the current flow came from. Several layouts copy BaseScreen.previousScreenId
    * into it and choose their header from it, and KMGZ08 stores its own id here so that KMG100 and
    * KMG102 can draw their variant without a header.
    */
   public static String originScreen = "";
   // Id of the screen that opened the login screen; LoginScreen sets it and reads it back.
   public static String previousScreen = "";
   /**
    * Eight values read from fields 2 to 9 on KMGB10: kanji surname and given name, kana surname
    * and given name, birthday, telephone, mail address and the radio value. KMGB11 displays them
    * and sends them in request 14110.
    */
   public static String[] subscriberInput;
   /**
    * Four strings from the 31110 response, copied out on KMGZ05: indexes 0 and 1 hold the
    * before-change balance and charge limits, and indexes 2 and 3 the after-change ones. KMGL01
    * shows indexes 0, 2 and 3.
    */
   public static String[] limitInfo;
   /**
    * Three strings from the 16110 response, parsed by showWaonBalance on KMG720: a value amount
    * followed by two point pockets.
    */
   public static String[] pointInfo;
   /**
    * Decoded text downloaded from KMG410 or KMG700, shown by the rule screen. It is set to an
    * empty string when the download returns no body.
    */
   public static String ruleText;
   /**
    * Birthday and telephone number from KMGC00 or KMGC10. The follow-up screen hands this array to
    * showPasswordEntry.
    */
   public static String[] identityInput;
   /**
    * Six-slot buffer that KMG710 fills from input ids 2 to 7. KMG711 then points reissueValues at
    * this same array instead of a copy.
    */
   public static final String[] reissueInput = new String[6];
   /**
    * Birthday and telephone number kept for the 19110 request made on KMGC01 or KMGC11;
    * showPasswordEntry sets it.
    */
   public static String[] identityValues = new String[2];
   /**
    * Campaign entries returned by fetchCampaigns. Each entry's button id is its index plus one, so
    * onOption maps option n back to element n - 1.
    */
   public ArrayList campaigns = null;
   /**
    * Replaced on KMG711 by the shared reissueInput array; the request sends its slots in order as
    * old number, two kanji name slots, two kana name slots and birthday.
    */
   public String[] reissueValues = new String[6];
   /**
    * Balance and two point pockets that showWaonBalance parses. Option 1 on KMG720 checks them
    * against the card values, so the constructor must have filled them on this same instance
    * first.
    */
   public final int[] balances = new int[3];

   // Builds the layout of the screen selected by the given id.
   public WaonScreen(String id) {
      super(id);
      // START and LEAVE are aliases for two fixed ids; any other id is used as given. Each block
      // below tests screenId and adds its own layout.
      if (id == "START") {
         this.screenId = "KMGZ05";
      } else if (id == "LEAVE") {
         this.screenId = "KMGZ08";
      } else {
         this.screenId = id;
      }

      if (this.screenId == "KMG100") {
         // The intro depends on where the flow started. From KMGZ05 a header plus KDFS10 is drawn,
         // from KMGZ08 only KDFS14 at the top, and otherwise nothing, so the button sits near y =
         // 25.
         int y;
         if (originScreen.equals("KMGZ05")) {
            int top = this.drawHeader("KDFBZ4");
            y = this.drawText(top, "KDFS10") + top;
         } else if (originScreen.equals("KMGZ08")) {
            y = this.drawText(0, "KDFS14");
         } else {
            y = 0;
         }

         // Buttons are centred on half the screen width, for example 160 when screenWidth returns
         // 320. Button 1 starts the card transaction in onOption.
         int center = this.screenWidth() / 2;
         y += 25;
         this.addButton(1, "KDFC10", center, y);
         this.setMenu(0, "KDFM0I");
         this.focusId = 1;
         this.setSoftKeys("戻る", "");
      }

      if (this.screenId == "KMG101") {
         // Result screens consist only of a message that AppHelpers shows, keyed by the screen id.
         // They add no menu or layout of their own.
         AppHelpers.showMessage(100, this.screenId);
      }

      if (this.screenId == "KMG102") {
         // The assignment inside the condition records the caller in originScreen before the
         // comparison. KMGZ08 arrives here by copying originScreen into previousScreenId in its
         // option 1.
         if ((originScreen = BaseScreen.previousScreenId).equals("KMGZ05")) {
            this.drawText(this.drawHeader("KDFBZ4"), "KDFS12");
         } else if (originScreen.equals("KMGZ08")) {
            this.drawText(0, "KDFS13");
         }

         this.setMenu(1, "KDFM0O");
         this.setMenu(0, "KDFM0I");
         this.focusId = 1;
         this.setSoftKeys("戻る", "");
      }

      // Password change form. Fields 1 to 3 take the current, new and confirmation passwords, each
      // capped at INCHK_PWD_DIGIT_MAX2 characters, selector 5 toggles masking, and button 4
      // submits.
      if (this.screenId == "KMGB01") {
         int top = this.drawHeader("KDFBZ4");
         int y = top + this.drawText(top, "KDFSB1");
         // The first rows sit at fixed 30-pixel steps below y (25, 55, 85, 115, 145, 175). The
         // selector and the button are then placed from the heights the widgets return.
         this.drawLabel(0, "現在のﾊﾟｽﾜｰﾄﾞ", 0, y + 25);
         this.addInputField(1, "", 1, 2, 40, y + 55, 200, ResourceStore.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2"));
         this.drawLabel(0, "新しいﾊﾟｽﾜｰﾄﾞ", 0, y + 85);
         this.addInputField(2, "", 1, 2, 40, y + 115, 200, ResourceStore.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2"));
         this.drawLabel(0, "新しいﾊﾟｽﾜｰﾄﾞ（確認用）", 0, y + 145);
         int confirmY = y + 175;
         // optionY is the third field's top plus its returned height plus a 25-pixel gap. For
         // example, with confirmY 300 and a height of 30 the selector starts at 355.
         int optionY = confirmY + this.addInputField(3, "", 1, 2, 40, confirmY, 200, ResourceStore.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2")) + 25;
         String[] labels = new String[]{App.instance.getString(waon.app.R.string.hide_password), App.instance.getString(waon.app.R.string.show_password)};
         String[] values = new String[]{"0", "1"};
         int buttonY = optionY + this.addSelector(5, labels, values, 40, optionY, 200, new boolean[]{true, true, true}, 3) + 30;
         this.addButton(4, "KDFCB0", this.screenWidth() / 2, buttonY);
         this.setMenu(0, "KDFM0I");
         this.focusId = 1;
         this.setSoftKeys("戻る", "");
      }

      if (this.screenId == "KMGB02") {
         AppHelpers.showMessage(100, this.screenId);
      }

      // Profile edit form, pre-filled from the logged-in user's values. Input ids 2 to 8 and radio
      // group 9 line up with subscriberInput indexes 0 to 7 when option 1 reads them.
      if (this.screenId == "KMGB10") {
         int top = this.drawHeader("KDFBZ4");
         int base = this.drawText(top, "KDFSBD") + top;
         int row = base + 25;
         this.drawLabel(0, "漢字氏名", 0, row);
         this.drawLabel(0, "姓", 105, row);
         // Name limits are the configured maximum halved by integer division, so a configured 41
         // allows 20 characters.
         this.addInputField(2, LoginScreen.getUserValue("SBSCRBR_KNJ_SNAME"), 0, 4, 128, row, 182, ResourceStore.getInt(App.instance, "INCHK_KNJSNAME_DIGIT_MAX") / 2);
         row = base + 50;
         this.drawLabel(0, "名", 105, row);
         this.addInputField(3, LoginScreen.getUserValue("SBSCRBR_KNJ_NAME"), 0, 4, 128, row, 182, ResourceStore.getInt(App.instance, "INCHK_KNJNAME_DIGIT_MAX") / 2);
         row = base + 75;
         this.drawLabel(0, "カナ氏名", 0, row);
         this.drawLabel(0, "姓", 105, row);
         this.addInputField(4, LoginScreen.getUserValue("SBSCRBR_KNA_SNAME"), 0, 4, 128, row, 182, ResourceStore.getInt(App.instance, "INCHK_KANASNAME_DIGIT_MAX") / 2);
         row = base + 100;
         this.drawLabel(0, "名", 105, row);
         this.addInputField(5, LoginScreen.getUserValue("SBSCRBR_KNA_NAME"), 0, 4, 128, row, 182, ResourceStore.getInt(App.instance, "INCHK_KANANAME_DIGIT_MAX") / 2);
         row = base + 125;
         this.drawLabel(0, "生年月日", 0, row);
         // From the birthday field onward, rows advance by the returned heights instead of fixed
         // 25-pixel steps.
         row += this.addInputField(6, LoginScreen.getUserValue("BIRTHDAY"), 0, 1, 105, row, 205, ResourceStore.getInt(App.instance, "INCHK_BIRTHDAY_DIGIT_CONST"));
         row += this.drawText(row, "KDFS04");
         this.drawLabel(0, "電話番号", 0, row);
         row += this.addInputField(7, LoginScreen.getUserValue("MOBILE_TEL_NO_REF"), 0, 1, 105, row, 205, ResourceStore.getInt(App.instance, "INCHK_TELNO_DIGIT_MAX"));
         row = this.drawText(row, "KDFS05") + row + 25;
         row = this.drawLabel(0, "ﾒｰﾙｱﾄﾞﾚｽ", 0, row) + row;
         row += this.addInputField(8, LoginScreen.getUserValue("MAIL_ADD_MOBILE"), 0, 2, 0, row, 310, ResourceStore.getInt(App.instance, "INCHK_MAILADR_DIGIT_MAX"));
         String[] labels = new String[]{"", ""};
         String[] values = new String[]{"", ""};
         boolean[] states = new boolean[]{false, true};
         labels[0] = ResourceStore.getString(App.instance, "MAIL_PERMITOK_STR");
         labels[1] = ResourceStore.getString(App.instance, "MAIL_PERMITNG_STR");
         values[0] = "" + ResourceStore.getInt(App.instance, "MAIL_PERMITOK_CODE");
         values[1] = "" + ResourceStore.getInt(App.instance, "MAIL_PERMITNG_CODE");
         row = this.drawText(row, "KDFS07") + row;
         // Radio group 9 is added only for the stored codes 01 and 00, with 1 or 2 as its fifth
         // argument respectively. Any other stored value leaves the group out.
         if (LoginScreen.getUserValue("MAIL_PERMIT_DIV").equals("01")) {
            this.addRadioGroup(9, labels, values, null, 1, 137, row, 173, states, 0);
         } else if (LoginScreen.getUserValue("MAIL_PERMIT_DIV").equals("00")) {
            this.addRadioGroup(9, labels, values, null, 2, 137, row, 173, states, 0);
         }

         this.setMenu(1, "KDFM0O");
         this.setMenu(0, "KDFM0I");
         this.focusId = 2;
         this.setSoftKeys("戻る", "");
      }

      // Read-only confirmation of subscriberInput. Nothing is sent until button 1 is chosen in
      // onOption.
      if (this.screenId == "KMGB11") {
         String[] input = subscriberInput;
         // Values start right after the widest label, and wrapped values get the remaining width
         // minus 8 pixels.
         int labelWidth = this.textWidth(0, "漢字氏名: ");
         int valueWidth = this.screenWidth() - labelWidth - 8;
         int top = this.drawHeader("KDFBZ4");
         int y = this.drawText(top, "KDFSBB") + top + 25;
         this.drawLabel(0, "漢字氏名:", 0, y);
         y = this.drawWrappedLabel(labelWidth, input[0] + "　" + input[1], y, valueWidth) + y;
         this.drawLabel(0, "カナ氏名:", 0, y);
         y = this.drawWrappedLabel(labelWidth, input[2] + "　" + input[3], y, valueWidth) + y;
         // The birthday must be eight digits in yyyyMMdd form and is reformatted by slicing, so
         // 19800115 shows as 1980/01/15. A shorter string makes substring throw
         // StringIndexOutOfBoundsException.
         String birthday = new StringBuffer().append(input[4].substring(0, 4)).append("/").append(input[4].substring(4, 6))
                 .append("/").append(input[4].substring(6, 8)).toString();
         this.drawLabel(0, "生年月日:", 0, y);
         y = this.drawLabel(0, birthday, labelWidth, y) + y;
         this.drawLabel(0, "電話番号:", 0, y);
         y = this.drawLabel(0, input[5], labelWidth, y) + y;
         y = this.drawLabel(0, "ﾒｰﾙｱﾄﾞﾚｽ:", 0, y) + y;
         String mailAddress = " " + input[6];
         y = this.drawWrappedLabel(0, mailAddress, y, this.screenWidth() - 8) + y;
         String permit = "";
         // Index 7 holds the radio value: 1 shows the permit label, 0 the refusal label, and
         // anything else an empty label.
         if (input[7].equalsIgnoreCase("1")) {
            permit = ResourceStore.getString(App.instance, "MAIL_PERMITOK_STR");
         } else if (input[7].equalsIgnoreCase("0")) {
            permit = ResourceStore.getString(App.instance, "MAIL_PERMITNG_STR");
         }

         this.drawLabel(0, "お得な情報:", 0, y);
         this.drawLabel(0, permit, this.textWidth(0, "お得な情報: "), y);
         int center = this.screenWidth() / 2;
         y += 50;
         this.addButton(1, "KDFCB0", center, y);
         this.setMenu(0, "KDFM0I");
         this.focusId = 1;
         this.setSoftKeys("戻る", "");
      }

      if (this.screenId == "KMGB12") {
         AppHelpers.showMessage(100, this.screenId);
      }

      // Main menu. MessageDialog.lastAreaId is set to this header area before any dialog can
      // appear.
      if (this.screenId == "KMGZ05") {
         MessageDialog.lastAreaId = "KDFBZ4";
         if (InputValidator.shouldAbort()) {
            this.goBack();
         } else {
            (new LoginScreen("KMGZ05")).show();
            // Login is checked right after LoginScreen.show() returns. Without a login the screen
            // goes back instead of building the menu.
            if (!LoginScreen.isLoggedIn()) {
               this.goBack();
            } else {
               this.drawHeader("KDFBZ4");
               // The first argument of setMenu is the option id handled in onOption. 1 and 2 are
               // password and profile edits, 3 is KMG410, 4 the card screen, 5 KMG700, 6 the limit
               // request, 7 campaigns, 8 version, 9 KMG102, and 0 goes home.
               this.setMenu(7, "KDFMg1");
               this.setMenu(1, "KDFMg2");
               this.setMenu(2, "KDFMg3");
               this.setMenu(3, "KDFMg4");
               this.setMenu(4, "KDFMg5");
               this.setMenu(5, "KDFMg6");
               this.setMenu(6, "KDFMg7");
               this.setMenu(8, "KDFMfU");
               this.setMenu(9, "KDFMfV");
               this.setMenu(0, "KDFM00");
               this.focusId = 1;
               this.setSoftKeys("ﾒﾆｭｰ", "");
            }
         }
      }

      if (this.screenId == "KMGZ08") {
         // Storing its own id lets KMG102, opened from option 1, and KMG100 pick the variant
         // without a header.
         originScreen = this.screenId;
         this.drawText(0, "KDFSZ8");
         this.setMenu(1, "KDFMi0");
         this.setMenu(0, "KDFMi3");
         this.focusId = 1;
         this.setSoftKeys("", "終了");
      }

      // Entry is gated in order: the abort check, login, InputValidator.checkPrecondition (which
      // shows KMMZ42 on failure), then checkCardLocked, whose result 8001 sends the user home. The
      // notice list is built only after all four pass.
      if (this.screenId == "KMG410") {
         if (InputValidator.shouldAbort()) {
            this.goBack();
         } else {
            (new LoginScreen("KMG410")).show();
            if (!LoginScreen.isLoggedIn()) {
               this.goBack();
            } else if (!InputValidator.checkPrecondition()) {
               InputValidator.showMessage("KMMZ42");
               this.goBack();
            } else if (FelicaCard.checkCardLocked(true) == 8001) {
               this.goHome();
            } else {
               int top = this.drawHeader("KDFBZ4");
               int y = this.drawNotice(top, "KDFS4E") + top + 25;
               y = this.drawNotice(y, "KDFE80") + y;
               y = this.drawNotice(y, "KDFE81") + y;
               y = y + this.drawNotice(y, "KDFE82");
               int linkX;
               // A non-zero displayMode moves the right-aligned link one more pixel left. Its
               // fifth argument, 3, is the same id that onOption maps to KMG413.
               if (BaseScreen.displayMode != 0) {
                  linkX = this.screenWidth() - this.textWidth(0, "登録情報を確認する＞") - 1;
                  BaseScreen.addItem(new ViewBuilder(this, linkX, y, "登録情報を確認する＞", 3, 1));
                  // lastHeight holds the height of the item just added, so y moves below the link.
                  y = this.lastHeight + y;
               } else {
                  linkX = this.screenWidth() - this.textWidth(0, "登録情報を確認する＞");
                  BaseScreen.addItem(new ViewBuilder(this, linkX, y, "登録情報を確認する＞", 3, 1));
                  y = this.lastHeight + y;
               }

               y = this.drawNotice(y, "KDFE83") + y;
               y = this.drawNotice(y, "KDFE84") + y;
               y = this.drawNotice(y, "KDFE85") + y;
               y = this.drawNotice(y, "KDFE86") + y;
               y = this.drawNotice(y, "KDFE87") + y;
               // The extra 25 pixels separate the two notice groups.
               y = this.drawNotice(y, "KDFE88") + y + 25;
               y = this.drawNotice(y, "KDFE89") + y;
               this.drawNotice(this.drawNotice(y, "KDFE8A") + y, "KDFE8B");
               this.setMenu(1, "KDFM42");
               this.setMenu(2, "KDFM40");
               this.setMenu(0, "KDFM0I");
               this.focusId = 1;
               this.setSoftKeys("戻る", "");
            }
         }
      }

      // Shows the card balance and, for kind 02, the two values from readPoints added together. It
      // then shows the registered kana name, birthday and phone number.
      if (this.screenId == "KMG411") {
         if (FelicaCard.checkCardLocked(true) == 8001) {
            this.goHome();
         } else {
            int[] points = InputValidator.readPoints();
            int labelWidth = this.textWidth(0, "カナ氏名: ");
            int valueWidth = this.screenWidth() - labelWidth - 8;
            int top = this.drawHeader("KDFBZ4");
            int y = this.drawText(top, "KDFS4F") + top + 25;
            y = this.drawLabel(0, "WAON残高", 0, y) + y;
            y = this.drawLabel(0, InputValidator.formatAmount(String.valueOf(FelicaCard.balance)), 0, y) + y;
            if ("02".equals(InputValidator.kind)) {
               y = this.drawLabel(0, "WAONﾎﾟｲﾝﾄ残高", 0, y) + y;
               y = this.drawLabel(0, InputValidator.formatAmount(String.valueOf(points[0] + points[1])).concat("ﾎﾟｲﾝﾄ"), 0, y) + y;
            }

            y += 25;
            // A blank kana surname or given name shows KMMZ80 and goes back, even though the
            // balance rows are already drawn.
            if (InputValidator.isBlank(LoginScreen.getUserValue("SBSCRBR_KNA_SNAME"))) {
               InputValidator.showMessage("KMMZ80");
               this.goBack();
            } else if (InputValidator.isBlank(LoginScreen.getUserValue("SBSCRBR_KNA_NAME"))) {
               InputValidator.showMessage("KMMZ80");
               this.goBack();
            } else {
               this.drawLabel(0, "カナ氏名:", 0, y);
               y = this.drawWrappedLabel(labelWidth, LoginScreen.getUserValue("SBSCRBR_KNA_SNAME") + "　" + LoginScreen.getUserValue("SBSCRBR_KNA_NAME"), y, valueWidth) + y;
               String birthday = new StringBuffer().append(LoginScreen.getUserValue("BIRTHDAY").substring(0, 4)).append("/")
                       .append(LoginScreen.getUserValue("BIRTHDAY").substring(4, 6)).append("/")
                       .append(LoginScreen.getUserValue("BIRTHDAY").substring(6, 8)).toString();
               this.drawLabel(0, "生年月日:", 0, y);
               y = this.drawLabel(0, birthday, labelWidth, y) + y;
               this.drawLabel(0, "電話番号:", 0, y);
               String telNo = LoginScreen.getUserValue("MOBILE_TEL_NO_REF");
               y = this.drawLabel(0, telNo, labelWidth, y) + y;
               int linkHeight;
               int linkX;
               if (BaseScreen.displayMode != 0) {
                  linkX = this.screenWidth() - this.textWidth(0, "登録情報を変更する＞") - 1;
                  // Link id 2 corresponds to option 2, which opens the KMGB10 profile form.
                  BaseScreen.addItem(new ViewBuilder(this, linkX, y, "登録情報を変更する＞", 2, 1));
                  linkHeight = this.lastHeight;
               } else {
                  linkX = this.screenWidth() - this.textWidth(0, "登録情報を変更する＞");
                  BaseScreen.addItem(new ViewBuilder(this, linkX, y, "登録情報を変更する＞", 2, 1));
                  linkHeight = this.lastHeight;
               }

               y = linkHeight + y;
               int center = this.screenWidth() / 2;
               y += 50;
               // Button 1 sends request 17110 with this screen as listener, so onSendSucceeded can
               // store the returned password before KMG412 reads it.
               this.addButton(1, "KDFC42", center, y);
               this.setMenu(0, "KDFM0I");
               this.focusId = 1;
               this.setSoftKeys("戻る", "");
            }
         }
      }

      // Shows the stored model-change password. The encrypted bytes come from KXFZ03.dat when that
      // file exists.
      if (this.screenId == "KMG412") {
         int top = this.drawHeader("KDFBZ4");
         int y = this.drawText(top, "KDFS4C") + top + 25;
         int passwordY = this.drawLabel(0, "機種変更反映用ﾊﾟｽﾜｰﾄﾞ", 0, y) + y;
         byte[] encrypted = null;
         if (App.instance.getFileStreamPath("KXFZ03.dat").exists()) {
            // The file is read in 1024-byte chunks until read returns -1. An empty file leaves
            // encrypted as null.
            byte[] buffer = new byte[1024];
            InputStream in = null;
            ByteArrayOutputStream out = null;

            try {
               in = App.instance.openFileInput("KXFZ03.dat");
               out = new ByteArrayOutputStream();

               while(true) {
                  int read = in.read(buffer);
                  if (read == -1) {
                     if (out.toByteArray().length > 0) {
                        encrypted = out.toByteArray();
                     }
                     break;
                  }

                  out.write(buffer, 0, read);
               }
            } catch (IOException e) {
               // I/O errors while reading or closing go to handleError; the streams are closed in
               // finally either way.
               InputValidator.handleError();
            } finally {
               try {
                  if (in != null) {
                     in.close();
                  }

                  if (out != null) {
                     out.close();
                  }
               } catch (IOException e) {
                  InputValidator.handleError();
               }

            }
         }

         // Decrypts the stored model-change password.
         byte[] keyBytes = FelicaCard.issueInfoBytes;
         // Decryption uses the card's issue info and IDm bytes as held in FelicaCard when this
         // screen is built.
         byte[] idmBytes = FelicaCard.idmBytes;
         String password;

         try {
            if (encrypted == null) {
               InputValidator.handleError();
            }

            SecretKeySpec spec = WaonCard.deriveKey(keyBytes, idmBytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key comes from the same card issue-info and IDm
            // bytes that saveModelChangePassword encrypts with, so the file only decrypts on the
            // card it was written for.
            cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(WaonCard.zeroIv));
            password = new String(cipher.doFinal(encrypted));
         } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            InputValidator.handleError();
            password = null;
         } catch (IllegalBlockSizeException | BadPaddingException e) {
            new MessageDialog(16, ResourceStore.getMessage("MSG_KMMZ3K")).show();
            App.exit();
            password = null;
         }

         // A nine-character password is shown in groups of three, so 123456789 appears as
         // 123-456-789. Any other length, or null, is passed through unchanged.
         passwordY += this.drawLabel(4, password != null && password.length() == 9 ? password.substring(0, 3) + "-" + password.substring(3, 6) + "-" + password.substring(6, 9) : password, 0, passwordY);
         // The delete button and its notice appear only when resource KDFC46 exists. Choosing it
         // deletes KXFZ03.dat and then exits.
         if (ResourceStore.hasResource("KDFC46")) {
            int buttonY = this.drawText(passwordY, "KDFS4D") + passwordY;
            this.addButton(1, "KDFC46", this.screenWidth() / 2, buttonY + 25);
         }

         // Only the right soft key, labelled 終了, is set; option 0 exits the app instead of going
         // back.
         this.setMenu(0, "KDFM0L");
         this.focusId = 1;
         this.setSoftKeys("", "終了");
      }

      if (this.screenId == "KMG413") {
         int labelWidth = this.textWidth(0, "カナ氏名: ");
         int valueWidth = this.screenWidth() - labelWidth - 8;
         int top = this.drawHeader("KDFBZ4");
         // Each row moves down by the label height returned by the row above it.
         top += this.drawLabel(0, "■ご本人さま情報の確認", 0, top);
         this.drawLabel(0, "カナ氏名:", 0, top);
         int y = this.drawWrappedLabel(labelWidth, LoginScreen.getUserValue("SBSCRBR_KNA_SNAME") + "　" + LoginScreen.getUserValue("SBSCRBR_KNA_NAME"), top, valueWidth) + top;
         String birthday = new StringBuffer().append(LoginScreen.getUserValue("BIRTHDAY").substring(0, 4)).append("/")
                 .append(LoginScreen.getUserValue("BIRTHDAY").substring(4, 6)).append("/").append(LoginScreen.getUserValue("BIRTHDAY").substring(6, 8))
                 .toString();
         this.drawLabel(0, "生年月日:", 0, y);
         y = this.drawLabel(0, birthday, labelWidth, y) + y;
         this.drawLabel(0, "電話番号:", 0, y);
         // The phone row's height plus 25 pixels positions the KDFSB9 text. Menu option 1 leads to
         // KMGB10.
         this.drawText(this.drawLabel(0, LoginScreen.getUserValue("MOBILE_TEL_NO_REF"), labelWidth, y) + y + 25, "KDFSB9");
         this.setMenu(1, "KDFM44");
         this.setMenu(0, "KDFM43");
         this.focusId = 1;
         this.setSoftKeys("戻る", "");
      }

      if (this.screenId == "KMGX00") {
         this.showCampaignList();
      }

      // Version screen. The header comes from the caller, then the variant line for kind 02 or 03,
      // then the fixed version string.
      if (this.screenId == "KMGE00") {
         int top;
         if ((originScreen = BaseScreen.previousScreenId).equals("KMGZ05")) {
            top = this.drawHeader("KDFBZ4");
         } else if (originScreen.equals("KMGZ10")) {
            top = this.drawHeader("KDFBZ6");
         } else {
            top = 0;
         }

         int y = this.drawText(top, "KDFSE0") + top + 25;
         if ("02".equals(InputValidator.kind)) {
            // Centring subtracts the text width from the screen width and halves the rest, for
            // example (320 - 100) / 2 = 110.
            y += this.drawLabel(0, "ﾓﾊﾞｲﾙWAONﾊﾞｰｼﾞｮﾝ", (this.screenWidth() - this.textWidth(0, "ﾓﾊﾞｲﾙWAONﾊﾞｰｼﾞｮﾝ")) / 2, y);
         } else if ("03".equals(InputValidator.kind)) {
            y += this.drawLabel(0, "ﾓﾊﾞｲﾙJMB WAONﾊﾞｰｼﾞｮﾝ", (this.screenWidth() - this.textWidth(0, "ﾓﾊﾞｲﾙJMB WAONﾊﾞｰｼﾞｮﾝ")) / 2, y);
         } else {
            // Kinds other than 02 and 03 go to handleError; no variant line is drawn and y is not
            // advanced.
            InputValidator.handleError();
         }

         this.drawLabel(0, "x02.27.06", (this.screenWidth() - this.textWidth(0, "x02.27.06")) / 2, y);
         this.setMenu(0, "KDFM00");
         this.focusId = 0;
         this.setSoftKeys("ﾒﾆｭｰ", "");
      }

      if (this.screenId == "KMGL00") {
         int top = this.drawHeader("KDFBZ4");
         int y = this.drawText(top, "KDFSL3") + top;
         // The rule count is parsed from a resource string, so a non-numeric value throws
         // NumberFormatException.
         int ruleCount = Integer.parseInt(ResourceStore.getString(App.instance, "WEB_BALANCE_MAX_CHNG_RULE_NUM"));

         int index = 0;
         while (index < ruleCount) {
            // buttonId is taken before index is incremented, so the first row gets id 3 and the
            // title key suffix 1. onOption maps id n back to URL suffix n - 2.
            int buttonId = index + 3;
            ++index;
            String key = "WEB_BALANCE_MAX_CHNG_RULE_TITLE" + index;
            String title = ResourceStore.getString(App.instance, key);
            BaseScreen.addItem(new ButtonTask(y, buttonId, title, this));
            y += this.lastHeight;
         }

         y += 50;
         // Button 1 opens the KMGL01 confirmation, and button 2 goes back just like option 0.
         int nextY = this.addButton(1, "KDFC06", this.screenWidth() / 2, y) + y;
         this.addButton(2, "KDFC09", this.screenWidth() / 2, nextY + 5);
         this.setMenu(0, "KDFM0I");
         this.focusId = 1;
         this.setSoftKeys("戻る", "");
      }

      if (this.screenId == "KMGL01") {
         int top = this.drawHeader("KDFBZ4");
         int y = this.drawText(top, "KDFSL1") + top + 25;
         y = this.drawLabel(0, "現在WAON上限額", 0, y) + y;
         // Amounts are formatted by InputValidator.formatAmount with 円 appended. Index 1 of
         // limitInfo is not shown.
         y = this.drawLabel(0, InputValidator.formatAmount(limitInfo[0]).concat("円"), 20, y) + y;
         y = this.drawLabel(0, "変更後WAON上限額", 0, y) + y;
         y = this.drawLabel(0, InputValidator.formatAmount(limitInfo[2]).concat("円"), 20, y) + y;
         y = this.drawLabel(0, "変更後1回チャージ限度額", 0, y) + y;
         y = this.drawLabel(0, InputValidator.formatAmount(limitInfo[3]).concat("円"), 20, y) + y + 25;
         // Button 1 sends request 31120 in onOption.
         this.addButton(1, "KDFCP0", this.screenWidth() / 2, y);
         this.setMenu(0, "KDFM0I");
         this.focusId = 1;
         this.setSoftKeys("戻る", "");
      }

      if (this.screenId == "KMGL02") {
         AppHelpers.showMessage(100, this.screenId);
      }

      if (this.screenId == "KMG700") {
         this.drawText(this.drawHeader("KDFBZ4"), "KDFS70");
         // Menu options: 1 opens the reissue form KMG710, 2 requests point data (16110), 3
         // downloads REISSUE_TEXT_URL, and 4 opens the inquiry URL.
         this.setMenu(1, "KDFM70");
         this.setMenu(2, "KDFM73");
         this.setMenu(3, "KDFM76");
         this.setMenu(4, "KDFM79");
         this.setMenu(0, "KDFM0I");
         this.focusId = 1;
         this.setSoftKeys("戻る", "");
      }

      if (this.screenId == "KMG710") {
         int top = this.drawHeader("KDFBZ4");
         int y = this.drawText(top, "KDFS7A") + top + 25;
         int fieldY = this.drawLabel(0, "旧WAON番号", 0, y) + y;
         int waonNoLength = ResourceStore.getInt(App.instance, "INCHK_WAONNO_DIGIT_CONST");
         // Only ids 2, 5, 6 and 7 are added here. Option 1 reads ids 2 to 7, so slots 1 and 2 of
         // reissueInput are overwritten afterwards.
         int base = fieldY + this.addInputField(2, "", 0, 1, 36, fieldY, 274, waonNoLength);
         int row = base + 25;
         this.drawLabel(0, "カナ氏名", 0, row);
         this.drawLabel(0, "姓", 105, row);
         this.addInputField(5, "", 0, 4, 128, row, 182, ResourceStore.getInt(App.instance, "INCHK_KANASNAME_DIGIT_MAX") / 2);
         row = base + 50;
         this.drawLabel(0, "名", 105, row);
         this.addInputField(6, "", 0, 4, 128, row, 182, ResourceStore.getInt(App.instance, "INCHK_KANANAME_DIGIT_MAX") / 2);
         row = base + 75;
         this.drawLabel(0, "生年月日", 0, row);
         this.addInputField(7, "", 0, 1, 105, row, 205, ResourceStore.getInt(App.instance, "INCHK_BIRTHDAY_DIGIT_CONST"));
         row = base + 100;
         this.drawText(this.drawText(row, "KDFS04") + row + 25, "KDFS7B");
         this.setMenu(1, "KDFM0O");
         this.setMenu(0, "KDFM0I");
         this.focusId = 2;
         this.setSoftKeys("戻る", "");
      }

      if (this.screenId == "KMG711") {
         // Shares the static array, so this screen shows exactly what KMG710 validated. Slot 0 is
         // the old number, 3 and 4 the kana names, and 5 the eight-digit birthday.
         this.reissueValues = reissueInput;
         int labelWidth = this.textWidth(0, "カナ氏名: ");
         int valueWidth = this.screenWidth() - labelWidth - 8;
         int top = this.drawHeader("KDFBZ4");
         int y = this.drawLabel(0, "旧WAON番号:", 0, top) + top;
         y = this.drawLabel(0, this.reissueValues[0], 0, y) + y;
         this.drawLabel(0, "カナ氏名:", 0, y);
         y = this.drawWrappedLabel(labelWidth, this.reissueValues[3] + "　" + this.reissueValues[4], y, valueWidth) + y;
         String birthday = new StringBuffer().append(this.reissueValues[5].substring(0, 4)).append("/").append(this.reissueValues[5].substring(4, 6))
                 .append("/").append(this.reissueValues[5].substring(6, 8)).toString();
         y = this.drawLabel(0, "生年月日:", 0, y) + y;
         y = this.drawLabel(0, birthday, labelWidth, y) + y + 25;
         y = this.drawText(y, "KDFS7E") + y;
         this.addButton(1, "KDFC70", this.screenWidth() / 2, y + 25);
         this.setMenu(0, "KDFM0I");
         this.focusId = 1;
         this.setSoftKeys("戻る", "");
      }

      if (this.screenId == "KMG712") {
         AppHelpers.showMessage(100, this.screenId);
      }

      if (this.screenId == "KMG720") {
         // pointInfo must have been filled by option 2 of KMG700 before this screen opens.
         this.showWaonBalance(pointInfo);
      }

      if (this.screenId == "KMG721") {
         AppHelpers.showMessage(100, this.screenId);
      }

      // Two ids share one layout. onOption keeps them apart so that each one opens its own
      // follow-up screen.
      if (this.screenId == "KMGC00" || this.screenId == "KMGC10") {
         this.showBirthdayTelScreen();
      }

      if (this.screenId == "KMGC01" || this.screenId == "KMGC11") {
         this.showPasswordEntry(identityInput);
      }

      if (this.screenId == "KMGC02" || this.screenId == "KMGC12") {
         AppHelpers.showMessage(100, this.screenId);
      }

      if (this.screenId == "rule") {
         // The rule screen only shows ruleText inside a FormRowTask, with a back soft key.
         BaseScreen.addItem(new FormRowTask(3, 3, ruleText, this));
         this.setSoftKeys("戻る", "");
      }

   }

   // Called by WaonTransaction on the request's listener after a successful send.
   public final void onSendSucceeded() {
      // KMG412 decrypts the stored password in its constructor, so saving here must happen before
      // that screen is opened.
      this.saveModelChangePassword();
   }

   // Stores the model-change password returned by the server in encrypted form.
   public final void saveModelChangePassword() {
      // Nothing is stored when the response lacks model_chng_pwd. The key material is the card
      // issue info plus IDm, the same pair that KMG412 decrypts with.
      if (WaonTransaction.response.get("model_chng_pwd") != null) {
         WaonCard.saveEncrypted(WaonCard.encrypt(((String) WaonTransaction.response.get("model_chng_pwd")).toString(), FelicaCard.issueInfoBytes, FelicaCard.idmBytes));
      }
   }

   /**
    * Parses three decimal strings into balances: index 0 is the amount and 1 and 2 are point
    * pockets. The shown points are the two pockets added, so 120 and 30 display as 150. A null or
    * non-numeric value throws NumberFormatException.
    */
   public final void showWaonBalance(String[] values) {
      int balance = Integer.parseInt(values[0]);
      int[] amounts = this.balances;
      amounts[0] = balance;
      amounts[1] = Integer.parseInt(values[1]);
      int secondPocket = amounts[2] = Integer.parseInt(values[2]);
      String points = String.valueOf(amounts[1] + secondPocket);
      int top = this.drawHeader("KDFBZ4");
      int y = this.drawText(top, "KDFS7K") + top + 25;
      y = this.drawLabel(0, "WAON残高", 0, y) + y;
      y = this.drawLabel(0, InputValidator.formatAmount(String.valueOf(amounts[0])), 0, y) + y;
      // The points row appears only for kind 02; button 1 then runs the checks and the 16120
      // request.
      if ("02".equals(InputValidator.kind)) {
         y = this.drawLabel(0, "WAONﾎﾟｲﾝﾄ残高", 0, y) + y;
         y = this.drawLabel(0, InputValidator.formatAmount(points).concat("ﾎﾟｲﾝﾄ"), 0, y) + y;
      }

      int center = this.screenWidth() / 2;
      y += 25;
      this.addButton(1, "KDFC03", center, y);
      this.setMenu(0, "KDFM0I");
      this.focusId = 1;
      this.setSoftKeys("戻る", "");
   }

   public final void showBirthdayTelScreen() {
      int top;
      // The header depends on the caller. KMGZ04 uses KDFBZ3, KMGZ05 and KMG410 use KDFBZ4, and
      // KMGZ07, KMGZ11, KMGZ12, KNG001 and KNG002 use KDFBZ5 to KDFBZ9 in that order. Any other
      // caller gets no header and y starts at 0.
      if ((originScreen = BaseScreen.previousScreenId).equals("KMGZ04")) {
         top = this.drawHeader("KDFBZ3");
      } else if (!originScreen.equals("KMGZ05") && !originScreen.equals("KMG410")) {
         if (originScreen.equals("KMGZ07")) {
            top = this.drawHeader("KDFBZ5");
         } else if (originScreen.equals("KMGZ11")) {
            top = this.drawHeader("KDFBZ6");
         } else if (originScreen.equals("KMGZ12")) {
            top = this.drawHeader("KDFBZ7");
         } else if (originScreen.equals("KNG001")) {
            top = this.drawHeader("KDFBZ8");
         } else if (originScreen.equals("KNG002")) {
            top = this.drawHeader("KDFBZ9");
         } else {
            top = 0;
         }
      } else {
         top = this.drawHeader("KDFBZ4");
      }

      int y = this.drawText(top, "KDFSC0") + top + 25;
      this.drawLabel(0, "生年月日", 0, y);
      // Birthday is field 2 and telephone field 3; option 1 reads them as identityInput indexes 0
      // and 1.
      int telY = y + this.addInputField(2, "", 0, 1, 105, y, 166, ResourceStore.getInt(App.instance, "INCHK_BIRTHDAY_DIGIT_CONST"));
      telY = this.drawText(telY, "KDFS04") + telY + 25;
      this.drawLabel(0, "電話番号", 0, telY);
      this.drawText(telY + this.addInputField(3, "", 0, 1, 105, telY, 166, ResourceStore.getInt(App.instance, "INCHK_TELNO_DIGIT_MAX")), "KDFS05");
      this.setMenu(1, "KDFM0O");
      this.setMenu(0, "KDFM0I");
      this.focusId = 2;
      this.setSoftKeys("戻る", "");
   }

   public final void showPasswordEntry(String[] values) {
      // Keeps a reference to the caller's array; identityValues supplies birthday and phone to the
      // 19110 request. The header selection matches showBirthdayTelScreen.
      identityValues = values;
      int top;
      if ((originScreen = BaseScreen.previousScreenId).equals("KMGZ04")) {
         top = this.drawHeader("KDFBZ3");
      } else if (!originScreen.equals("KMGZ05") && !originScreen.equals("KMG410")) {
         if (originScreen.equals("KMGZ07")) {
            top = this.drawHeader("KDFBZ5");
         } else if (originScreen.equals("KMGZ11")) {
            top = this.drawHeader("KDFBZ6");
         } else if (originScreen.equals("KMGZ12")) {
            top = this.drawHeader("KDFBZ7");
         } else if (originScreen.equals("KNG001")) {
            top = this.drawHeader("KDFBZ8");
         } else if (originScreen.equals("KNG002")) {
            top = this.drawHeader("KDFBZ9");
         } else {
            top = 0;
         }
      } else {
         top = this.drawHeader("KDFBZ4");
      }

      int y = this.drawText(top, "KDFSC1") + top;
      this.drawLabel(0, "新ﾊﾟｽﾜｰﾄﾞ", 0, y + 25);
      this.addInputField(1, "", 1, 2, 40, y + 55, 200, ResourceStore.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2"));
      this.drawLabel(0, "新ﾊﾟｽﾜｰﾄﾞ確認", 0, y + 85);
      int confirmY = y + 115;
      int optionY = confirmY + this.addInputField(2, "", 1, 2, 40, confirmY, 200, ResourceStore.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2")) + 25;
      String[] labels = new String[]{App.instance.getString(waon.app.R.string.hide_password), App.instance.getString(waon.app.R.string.show_password)};
      String[] options = new String[]{"0", "1"};
      // Selector 4 toggles masking and button 3 submits; onOption listens for option 3 here, not
      // 1.
      int buttonY = optionY + this.addSelector(4, labels, options, 40, optionY, 200, new boolean[]{true, true}, 2) + 30;
      this.addButton(3, "KDFCC0", this.screenWidth() / 2, buttonY);
      this.setMenu(0, "KDFM0I");
      this.focusId = 1;
      this.setSoftKeys("戻る", "");
   }

   public final void showCampaignList() {
      // Records the caller before loading anything. A splash runs around the fetch, which asks for
      // at most CAMPAIGN_INFO_DISP_LIMIT entries from CAMPAIGN_INFO_URL.
      originScreen = BaseScreen.previousScreenId;
      int top = this.drawHeader("KDFBZ4");
      int y = this.drawText(top, "KDFSX7") + top + 25;
      this.campaigns = new ArrayList<>();

      try {
         SplashAnimation splash = new SplashAnimation();
         splash.start(0);
         String url = ResourceStore.getString(App.instance, "CAMPAIGN_INFO_URL");
         this.campaigns = WaonTransaction.fetchCampaigns(ResourceStore.getInt(App.instance, "CAMPAIGN_INFO_DISP_LIMIT"), url);
         splash.stop();
         int status = WaonTransaction.lastResult;
         String pattern = null;
         // A non-zero transport result clears the TelopScreen list and shows the resolved message,
         // with null turned into an empty string so the dialog always gets text, then goes back.
         if (status != 0) {
            TelopScreen.instance.setCampaigns(new ArrayList<>());
            WaonTransaction.errorMessage = null;
            WaonTransaction.resolveErrorMessage(WaonTransaction.lastResult);
            if (WaonTransaction.errorMessage == null) {
               WaonTransaction.errorMessage = "";
            }

            new MessageDialog(10, WaonTransaction.errorMessage).show();
            this.goBack();
            return;
         }

         // A zero transport result but a non-zero errorCode also clears the TelopScreen list,
         // shows KMMZ70 and goes back.
         if (WaonTransaction.errorCode != 0) {
            TelopScreen.instance.setCampaigns(new ArrayList<>());
            InputValidator.showMessage("KMMZ70");
            this.goBack();
            return;
         }

         String version = WaonTransaction.itemVersion;
         // itemVersion 1.0 selects an ISO-style local timestamp pattern and 2.0 an RFC 1123-style
         // GMT pattern. Any other version leaves pattern null, so the SimpleDateFormat constructor
         // throws into the catch below.
         if ("1.0".equals(version)) {
            pattern = "yyyy-MM-dd'T'HH:mm:ss";
         } else if ("2.0".equals(version)) {
            pattern = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
         }

         DateFormat sourceFormat = new SimpleDateFormat(pattern, Locale.US);
         // Dates are shown with 年, 月 and 日 and without leading zeros, for example year, month 3
         // and day 5 as …年3月5日.
         DateFormat displayFormat = new SimpleDateFormat("yyyy'年'M'月'd'日'", Locale.JAPAN);
         ArrayList list = this.campaigns;
         int size = list.size();
         int index = 0;

         while (index < size) {
            Object item = list.get(index);
            ++index;
            ActionInfo info = (ActionInfo) item;
            // The button id is the entry's list position plus one, found with indexOf. Id 0 stays
            // free for going back.
            int buttonId = this.campaigns.indexOf(info) + 1;
            String title = info.title;
            // A date that does not match the chosen pattern throws ParseException, which the catch
            // turns into KMMZ70.
            String date = displayFormat.format(sourceFormat.parse(info.date));
            String description = info.description;
            y += this.drawLabel(3, date, 0, y);
            y += this.drawText(y, "KDFBZA");
            y += this.drawLabel(2, title, 0, y);
            y += this.drawText(y, "KDFBZA");
            y += this.drawLabel(3, description, 0, y);
            y += this.addButton(buttonId, "KDFCX7", 0, y);
            // The two empty labels only add vertical space between entries.
            y += this.drawLabel(3, "", 0, y);
            y += this.drawLabel(3, "", 0, y);
         }

         // TelopScreen receives the same list that this screen's buttons index into.
         TelopScreen.instance.setCampaigns(this.campaigns);
      } catch (Exception e) {
         TelopScreen.instance.setCampaigns(new ArrayList<>());
         InputValidator.showMessage("KMMZ70");
         this.goBack();
         return;
      }

      this.setMenu(0, "KDFM0I");
      this.focusId = 0;
      this.setSoftKeys("戻る", "");
   }

   @Override
   public final void onOption(int option) {
      if (this.screenId == "KMG100") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            ScreenState request = new ScreenState();
            request.count = 0;
            request.enabled = false;
            String code;
            // The request code depends on the card kind. Kinds other than 02 and 03 go to
            // handleError with a null code.
            if ("02".equals(InputValidator.kind)) {
               code = "20110";
            } else if ("03".equals(InputValidator.kind)) {
               code = "20150";
            } else {
               InputValidator.handleError();
               code = null;
            }

            int result = WaonTransaction.executeCardTransaction(code, request);
            if (result == 0) {
               AppHelpers.openWaonScreen("KMG101");
            } else if (result == -1) {
               // On -1 the KMGZ08 screen is opened first when the service reports unavailable, and
               // the screen then goes home.
               if (!InputValidator.isServiceAvailable()) {
                  AppHelpers.openWaonScreen("KMGZ08");
               }

               this.goHome();
            } else if (result != -3 && result == -4) {
               AppHelpers.openWaonScreen("LEAVE");
            }
         }
      }

      if (this.screenId == "KMG102") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            AppHelpers.openWaonScreen("KMG100");
         }
      }

      if (this.screenId == "KMGB01") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 4) {
            // All three fields are read and cleared at once, so the form is empty again whichever
            // check fails.
            String[] passwords = new String[3];

            for(int index = 0; index < 3; ++index) {
               passwords[index] = this.getInputText(index + 1);
               this.clearInput(index + 1);
            }

            String current = passwords[0];
            String newPassword = passwords[1];
            String confirm = passwords[2];
            // Checks run in a fixed order and each failure has its own message. Presence,
            // characters and length are checked for current, new and confirmation in turn; then
            // the new password must differ from the current one and equal the confirmation.
            if (!InputValidator.hasValue(current)) {
               InputValidator.showMessage("KMMZ23");
            } else if (!InputValidator.isValidPasswordChars(current)) {
               InputValidator.showMessage("KMMZ6O");
            } else {
               if (!InputValidator.isLengthInRange(ResourceStore.getInt(App.instance, "INCHK_PWD_DIGIT_MIN"), ResourceStore.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2"), current)) {
                  InputValidator.showMessage("KMMZ6P");
               } else if (!InputValidator.hasValue(newPassword)) {
                  InputValidator.showMessage("KMMZ25");
               } else if (!InputValidator.isValidPasswordChars(newPassword)) {
                  InputValidator.showMessage("KMMZ6Q");
               } else if (!InputValidator.isLengthInRange(ResourceStore.getInt(App.instance, "INCHK_PWD_DIGIT_MIN"), ResourceStore.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2"), newPassword)) {
                  InputValidator.showMessage("KMMZ6R");
               } else if (!InputValidator.hasValue(confirm)) {
                  InputValidator.showMessage("KMMZ27");
               } else if (!InputValidator.isValidPasswordChars(confirm)) {
                  InputValidator.showMessage("KMMZ6S");
               } else if (!InputValidator.isLengthInRange(ResourceStore.getInt(App.instance, "INCHK_PWD_DIGIT_MIN"), ResourceStore.getInt(App.instance, "INCHK_PWD_DIGIT_MAX2"), confirm)) {
                  InputValidator.showMessage("KMMZ6T");
               } else if (current.equals(newPassword)) {
                  InputValidator.showMessage("KMMZ2A");
               } else if (newPassword.equals(confirm)) {
                  ScreenState request = new ScreenState();
                  // Both passwords are sent only as InputValidator.hashPassword values, never as
                  // entered.
                  request.put("pre_pwd", InputValidator.hashPassword(passwords[0]));
                  request.put("new_pwd", InputValidator.hashPassword(passwords[1]));
                  request.count = 0;
                  request.enabled = true;
                  int result = WaonTransaction.executeRequest("13110", request);
                  if (result == 0) {
                     AppHelpers.openWaonScreen("KMGB02");
                  }

                  if (result == -1) {
                     this.goHome();
                  }
               } else {
                  InputValidator.showMessage("KMMZ29");
               }
            }
         }
      }

      if (this.screenId == "KMGB10") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            subscriberInput = new String[8];

            // Input id n + 2 goes to index n, so the radio group (id 9) lands in index 7.
            for(int index = 0; index < 8; ++index) {
               subscriberInput[index] = this.getInputText(index + 2);
            }

            // The validators are nested, so the first one that returns false ends handling here
            // and nothing is sent.
            if (InputValidator.checkKanjiSurname(subscriberInput[0])) {
               if (InputValidator.checkKanjiName(subscriberInput[1])) {
                  if (InputValidator.checkKanaSurname(subscriberInput[2])) {
                     if (InputValidator.checkKanaName(subscriberInput[3])) {
                        if (InputValidator.checkBirthday(subscriberInput[4])) {
                           if (InputValidator.checkTelNo(subscriberInput[5])) {
                              if (InputValidator.checkMailAddress(subscriberInput[6])) {
                                 // When checkAge returns false, RegistrationScreen KMG008 takes
                                 // over, with this screen recorded as previous; when it returns
                                 // true, the confirmation screen KMGB11 opens.
                                 if (!InputValidator.checkAge(subscriberInput[4])) {
                                    BaseScreen.previousScreenId = this.screenId;
                                    (new RegistrationScreen("KMG008")).show();
                                 } else {
                                    AppHelpers.openWaonScreen("KMGB11");
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      if (this.screenId == "KMGB11") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            ScreenState request = new ScreenState();
            request.put("knj_sname", subscriberInput[0]);
            request.put("knj_name", subscriberInput[1]);
            request.put("kana_sname", subscriberInput[2]);
            request.put("kana_name", subscriberInput[3]);
            request.put("birthday", subscriberInput[4]);
            request.put("tel_no", subscriberInput[5]);
            request.put("mail_add_mobile", subscriberInput[6]);
            // The radio value is prefixed with 0, so 1 is sent as 01, the same two-digit form that
            // KMGB10 reads from MAIL_PERMIT_DIV.
            request.put("mail_permit", "0" + subscriberInput[7]);
            request.count = 0;
            request.enabled = true;
            int result = WaonTransaction.executeRequest("14110", request);
            if (result == 0) {
               // The returned user_inf goes to LoginScreen.updateUserInfo. A false return goes to
               // handleError before the result screen opens.
               if (!LoginScreen.updateUserInfo((String)WaonTransaction.response.get("user_inf"))) {
                  InputValidator.handleError();
               }

               AppHelpers.openWaonScreen("KMGB12");
            }

            if (result == -1) {
               this.goHome();
            }
         }
      }

      if (this.screenId == "KMGZ05") {
         if (option == 0) {
            this.goHome();
         }

         if (option == 1) {
            AppHelpers.openWaonScreen("KMGB01");
         }

         if (option == 2) {
            AppHelpers.openWaonScreen("KMGB10");
         }

         if (option == 3) {
            AppHelpers.openWaonScreen("KMG410");
         }

         if (option == 4) {
            // previousScreenId is set before opening screens whose layout derives originScreen or
            // the header from it.
            BaseScreen.previousScreenId = this.screenId;
            (new CardScreen("KMGD00")).show();
         }

         if (option == 5) {
            AppHelpers.openWaonScreen("KMG700");
         }

         if (option == 6) {
            ScreenState request = new ScreenState();
            request.count = 0;
            request.enabled = true;
            request.setKeepResponse(true);
            int result = WaonTransaction.executeRequest("31110", request);
            if (result == 0) {
               // The four limit fields are copied out of the response before KMGL00 opens, because
               // KMGL01 reads them later.
               limitInfo = new String[4];
               Hashtable response = WaonTransaction.response;
               limitInfo[0] = (String)response.get("chng_bef_balance_limit");
               limitInfo[1] = (String)response.get("chng_bef_charge_limit");
               limitInfo[2] = (String)response.get("chng_aft_balance_limit");
               limitInfo[3] = (String)response.get("chng_aft_charge_limit");
               AppHelpers.openWaonScreen("KMGL00");
            } else if (result == -1) {
               this.goHome();
            }
         }

         if (option == 7) {
            BaseScreen.previousScreenId = this.screenId;
            AppHelpers.openWaonScreen("KMGX00");
         }

         if (option == 8) {
            BaseScreen.previousScreenId = this.screenId;
            AppHelpers.openWaonScreen("KMGE00");
         }

         if (option == 9) {
            BaseScreen.previousScreenId = this.screenId;
            AppHelpers.openWaonScreen("KMG102");
         }
      }

      if (this.screenId == "KMGZ08") {
         if (option == 0) {
            // On KMGZ08, option 0 opens the inquiry URL rather than going back.
            InputValidator.openUrl(ResourceStore.getString(App.instance, "INQUIRY_TEL_URL"));
         }

         if (option == 1) {
            // Restoring previousScreenId from originScreen, which is KMGZ08 here, makes KMG102
            // draw its variant without a header.
            BaseScreen.previousScreenId = originScreen;
            AppHelpers.openWaonScreen("KMG102");
         }
      }

      if (this.screenId == "KMG410") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            AppHelpers.openWaonScreen("KMG411");
         }

         if (option == 2) {
            // Downloads CHANGE_TEXT_URL while a splash runs and decodes any body into ruleText.
            // Status 0 opens the rule screen; any other status shows the resolved message, with
            // null replaced by an empty string.
            SplashAnimation splash = new SplashAnimation();
            splash.start(0);
            String url = ResourceStore.getString(App.instance, "CHANGE_TEXT_URL");
            CenterClient loader = new CenterClient();
            WaonTransaction.lastResult = loader.get(url);
            byte[] body = (byte[])loader.data;
            ruleText = body != null ? WaonTransaction.decodeText(body) : "";
            splash.stop();
            int status = WaonTransaction.lastResult;
            if (status == 0) {
               AppHelpers.openWaonScreen("rule");
            } else {
               WaonTransaction.errorMessage = null;
               WaonTransaction.resolveErrorMessage(status);
               if (WaonTransaction.errorMessage == null) {
                  WaonTransaction.errorMessage = "";
               }

               new MessageDialog(10, WaonTransaction.errorMessage).show();
            }
         }

         if (option == 3) {
            AppHelpers.openWaonScreen("KMG413");
         }
      }

      if (this.screenId == "KMG411") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            ScreenState request = new ScreenState();
            request.count = 0;
            request.enabled = true;
            // With this screen as listener, onSendSucceeded stores model_chng_pwd before the
            // result reaches KMG412.
            request.listener = this;
            int result = WaonTransaction.executeCardTransaction("17110", request);
            if (result == 0) {
               AppHelpers.openWaonScreen("KMG412");
            } else if (result == -1) {
               this.goHome();
            } else if (result != -3 && result == -4) {
               AppHelpers.openWaonScreen("LEAVE");
            }
         }

         if (option == 2) {
            AppHelpers.openWaonScreen("KMGB10");
         }
      }

      if (this.screenId == "KMG412") {
         if (option == 0) {
            // Option 0 exits and keeps KXFZ03.dat, so the password can be shown again. Option 1
            // deletes the file first.
            App.exit();
         }

         if (option == 1) {
            if (App.instance.getFileStreamPath("KXFZ03.dat").exists()) {
               App.instance.deleteFile("KXFZ03.dat");
            }

            App.exit();
         }
      }

      if (this.screenId == "KMG413") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            AppHelpers.openWaonScreen("KMGB10");
         }
      }

      if (this.screenId == "KMGX00") {
         if (option == 0) {
            this.goBack();
         } else {
            // Option n selects campaign n - 1. A null or blank link opens about:blank instead.
            String url = ((ActionInfo)this.campaigns.get(option - 1)).link;
            InputValidator.openUrl(url == null || "".equals(url.trim()) ? "about:blank" : url);
         }
      }

      if (this.screenId == "KMGE00" && option == 0) {
         this.goHome();
      }

      if (this.screenId == "KMGL00") {
         // Options 0 and 2 go back and 1 opens KMGL01. Any other id n opens URL key n - 2, so
         // option 4 reads WEB_BALANCE_MAX_CHNG_RULE_URL2.
         if (option != 0 && option != 2) {
            if (option == 1) {
               AppHelpers.openWaonScreen("KMGL01");
            } else {
               String key = "WEB_BALANCE_MAX_CHNG_RULE_URL" + (option - 2);
               InputValidator.openUrl(ResourceStore.getString(App.instance, key));
            }
         } else {
            this.goBack();
         }
      }

      if (this.screenId == "KMGL01") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            ScreenState request = new ScreenState();
            request.count = 0;
            request.enabled = true;
            int result = WaonTransaction.executeCardTransaction("31120", request);
            if (result == 0) {
               // As on KMGB11, a successful 31120 refreshes the user info from user_inf before the
               // result screen opens.
               if (!LoginScreen.updateUserInfo((String)WaonTransaction.response.get("user_inf"))) {
                  InputValidator.handleError();
               }

               AppHelpers.openWaonScreen("KMGL02");
            } else if (result == -1) {
               this.goHome();
            }
         }
      }

      if (this.screenId == "KMG700") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            AppHelpers.openWaonScreen("KMG710");
         }

         if (option == 2) {
            ScreenState request = new ScreenState();
            request.count = 0;
            request.enabled = true;
            request.setKeepResponse(true);
            int result = WaonTransaction.executeRequest("16110", request);
            if (result == 0) {
               // The value and the two pockets are copied before KMG720 opens, because its
               // constructor parses them through showWaonBalance.
               pointInfo = new String[3];
               Hashtable response = WaonTransaction.response;
               pointInfo[0] = (String)response.get("dl_valid_value_val");
               pointInfo[1] = (String)response.get("pt_rem_val_pckt1");
               pointInfo[2] = (String)response.get("pt_rem_val_pckt2");
               AppHelpers.openWaonScreen("KMG720");
            }

            if (result == -1) {
               this.goHome();
            }
         }

         if (option == 3) {
            SplashAnimation splash = new SplashAnimation();
            splash.start(0);
            String url = ResourceStore.getString(App.instance, "REISSUE_TEXT_URL");
            CenterClient loader = new CenterClient();
            WaonTransaction.lastResult = loader.get(url);
            byte[] body = (byte[])loader.data;
            ruleText = body != null ? WaonTransaction.decodeText(body) : "";
            splash.stop();
            int status = WaonTransaction.lastResult;
            if (status == 0) {
               AppHelpers.openWaonScreen("rule");
            } else {
               WaonTransaction.errorMessage = null;
               WaonTransaction.resolveErrorMessage(status);
               if (WaonTransaction.errorMessage == null) {
                  WaonTransaction.errorMessage = "";
               }

               new MessageDialog(10, WaonTransaction.errorMessage).show();
            }
         }

         if (option == 4) {
            InputValidator.openUrl(ResourceStore.getString(App.instance, "INQUIRY_TEL_URL"));
         }
      }

      if (this.screenId == "KMG710") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            String[] values = reissueInput;
            // Input ids 2 to 7 fill slots 0 to 5 of the shared array that KMG711 shows and sends.
            for(int index = 0; index < 6; ++index) {
               values[index] = this.getInputText(index + 2);
            }

            // Slots 1 and 2 have no input fields on this form. They are set to a full-width space,
            // which is sent as both kanji name parts.
            values[1] = "　";
            values[2] = "　";
            String waonNo = values[0];
            // The old number must be present, numeric and exactly INCHK_WAONNO_DIGIT_CONST digits.
            // The kana name and birthday validators then run in order, and the first false stops
            // the chain.
            if (!InputValidator.hasValue(waonNo)) {
               InputValidator.showMessage("KMMZ2E");
            } else if (!InputValidator.isNumeric(waonNo)) {
               InputValidator.showMessage("KMMZ2G");
            } else {
               if (!InputValidator.isLengthEqual(ResourceStore.getInt(App.instance, "INCHK_WAONNO_DIGIT_CONST"), waonNo)) {
                  InputValidator.showMessage("KMMZ2F");
               } else if (InputValidator.checkKanaSurname(values[3]) && InputValidator.checkKanaName(values[4]) && InputValidator.checkBirthday(values[5])) {
                  AppHelpers.openWaonScreen("KMG711");
               }
            }
         }
      }

      if (this.screenId == "KMG711") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            ScreenState request = new ScreenState();
            request.put("old_waon_no", this.reissueValues[0]);
            request.put("knj_sname", this.reissueValues[1]);
            request.put("knj_name", this.reissueValues[2]);
            request.put("kana_sname", this.reissueValues[3]);
            request.put("kana_name", this.reissueValues[4]);
            request.put("birthday", this.reissueValues[5]);
            request.count = 0;
            request.enabled = true;
            int result = WaonTransaction.executeRequest("15110", request);
            if (result == 0) {
               AppHelpers.openWaonScreen("KMG712");
            } else if (result == -1) {
               this.goHome();
            }
         }
      }

      if (this.screenId == "KMG720") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            if (FelicaCard.checkCardLocked(true) == 8001) {
               this.goHome();
            } else {
               int[] points = InputValidator.readPoints();
               int balance = FelicaCard.balance;
               int[] amounts = this.balances;
               // Rejects the request with KMMZ40 when balances[0] plus the card balance exceeds
               // REM_VAL_LMT, for example 3000 + 48000 > 50000. It shows KMMZ1P when both pockets
               // plus the two card point values exceed 8000000.
               if (amounts[0] + balance > Integer.parseInt(LoginScreen.getUserValue("REM_VAL_LMT"))) {
                  InputValidator.showMessage("KMMZ40");
               } else if (amounts[1] + amounts[2] + points[0] + points[1] > 8000000) {
                  InputValidator.showMessage("KMMZ1P");
               } else {
                  ScreenState request = new ScreenState();
                  request.count = 0;
                  request.enabled = true;
                  int result = WaonTransaction.executeCardTransaction("16120", request);
                  if (result == 0) {
                     AppHelpers.openWaonScreen("KMG721");
                  } else if (result == -1) {
                     this.goHome();
                  } else if (result != -3 && result == -4) {
                     AppHelpers.openWaonScreen("LEAVE");
                  }
               }
            }
         }
      }

      if (this.screenId == "KMGC00" || this.screenId == "KMGC10") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 1) {
            // Birthday comes from id 2 and telephone from id 3. checkBirthday runs first, then the
            // phone must be present, numeric and 1 to INCHK_TELNO_DIGIT_MAX digits.
            identityInput = new String[2];

            for(int index = 0; index < 2; ++index) {
               identityInput[index] = this.getInputText(index + 2);
            }

            if (InputValidator.checkBirthday(identityInput[0])) {
               String telNo = identityInput[1];
               if (!InputValidator.hasValue(telNo)) {
                  InputValidator.showMessage("KMMZ0G");
               } else if (!InputValidator.isNumeric(telNo)) {
                  InputValidator.showMessage("KMMZ0I");
               } else {
                  if (!InputValidator.isLengthInRange(1, ResourceStore.getInt(App.instance, "INCHK_TELNO_DIGIT_MAX"), telNo)) {
                     InputValidator.showMessage("KMMZ0H");
                  } else {
                     ScreenState request = new ScreenState();
                     request.put("birthday", identityInput[0]);
                     request.put("tel_no", identityInput[1]);
                     request.count = 0;
                     request.enabled = true;
                     int result = WaonTransaction.executeRequest("19120", request);
                     if (result == 0) {
                        // The follow-up screen stays in the same family: KMGC10 leads to KMGC11
                        // and KMGC00 to KMGC01. Each new screen is shown directly and takes its
                        // data from identityInput.
                        if (this.screenId == "KMGC10") {
                           (new WaonScreen("KMGC11")).show();
                        } else {
                           (new WaonScreen("KMGC01")).show();
                        }
                     } else if (result == -1) {
                        this.goHome();
                     }
                  }
               }
            }
         }
      }

      if (this.screenId == "KMGC01" || this.screenId == "KMGC11") {
         if (option == 0) {
            this.goBack();
         }

         if (option == 3) {
            // Both fields are cleared before validation, so a rejected entry leaves an empty form.
            String password = this.getInputText(1);
            String confirm = this.getInputText(2);
            this.clearInput(1);
            this.clearInput(2);
            if (InputValidator.checkNewPassword(password, confirm)) {
               ScreenState request = new ScreenState();
               // Birthday and phone come from identityValues, which showPasswordEntry set from the
               // previous screen's input. The new password is sent hashed.
               request.put("birthday", identityValues[0]);
               request.put("tel_no", identityValues[1]);
               request.put("new_pwd", InputValidator.hashPassword(password));
               request.count = 0;
               request.enabled = true;
               int result = WaonTransaction.executeRequest("19110", request);
               if (result == 0) {
                  if (this.screenId == "KMGC11") {
                     (new WaonScreen("KMGC12")).show();
                  } else {
                     (new WaonScreen("KMGC02")).show();
                  }
                  // The return after a successful request skips the -1 check below.
                  return;
               }

               if (result == -1) {
                  this.goHome();
               }
            }
         }
      }

   }
}
