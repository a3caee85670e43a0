package app.autocharge;

import java.util.ArrayList;
import java.util.Hashtable;

import app.felica.BaseScreen;
import app.felica.ByteEncoder;
import app.felica.FelicaCard;
import app.felica.InputValidator;
import app.felica.LoginScreen;
import app.felica.MessageDialog;
import app.felica.ResourceStore;
import app.felica.ScreenState;
import app.felica.WaonTransaction;

import waon.app.App;

public final class AutoChargeScreen extends BaseScreen {
   public static String amount = "";
   public static int pageIndex;
   public static String errorText = "";
   public static String[] emojiCharacters;
   public static String[] emojiImages;
   public static int[] limits = new int[2];
   public final ArrayList digitKeys = new ArrayList();
   public boolean enabled;
   public static String[] cardFields;

   /**
    * Sends an action from the current screen to that screen's block. Action 0 is back everywhere,
    * and 1 is usually the confirm button.
    */
   @Override
   public final void handleAction(int action) {
      // Each block below tests screenId with ==, which compares references, so screenId must hold
      // the very same string literals used here. The blocks are not chained with else, so every
      // one is checked on each call.
      if (this.screenId == "KMGZ04") {
         this.handleOption(action);
      }

      if (this.screenId == "KMG200") {
         if (action == 0) {
            this.goBack();
         }

         if (action == 1) {
            amount = this.getInput(2);
            // "ANY" is the choice that switches to a free-entry field, whose value is read from
            // the next input instead.
            if ("ANY".equals(amount)) {
               amount = this.getInput(3);
            }

            String input = amount;
            // The order of the checks matters: the empty and numeric checks run before any
            // Integer.parseInt, so parsing never sees blank or non-digit text.
            if (!InputValidator.isNotEmpty(input)) {
               InputValidator.showMessage("KMMZ1D");
            } else if (!InputValidator.isNumeric(input)) {
               InputValidator.showMessage("KMMZ1G");
            } else if (!InputValidator.isValidFormat(input)) {
               InputValidator.showMessage("KMMZ4B");
            } else {
               String permits = ResourceStore.permitsPath;
               // The digit limit comes from a resource, which keeps the value small enough that
               // adding "000" below still fits in an int.
               if (!InputValidator.isLengthInRange(1, ResourceStore.getInt(App.instance, "INCHK_CREDITCHARGE_DIGIT_MAX"), input)) {
                  InputValidator.showMessage("KMMZ1E");
               } else if (Integer.parseInt(input) == 0) {
                  InputValidator.showMessage("KMMZ1F");
               } else {
                  String serviceCode = FelicaCard.serviceCode;
                  if (serviceCode.equals("01")) {
                     // the entered amount is in thousands of yen
                     int chargeValue = Integer.parseInt(input + "000");
                     if (chargeValue > Integer.parseInt(LoginScreen.getParam("T1_CHRG_LMT"))) {
                        InputValidator.showMessage("KMMZ1J");
                     } else if (!InputValidator.isWithinChargeLimit(chargeValue)) {
                        InputValidator.showMessage("KMMZ1I");
                     } else {
                        // amount keeps the yen value, such as "12000", because KMG201 sends it
                        // unchanged as charge_val.
                        amount = androidx.lifecycle.m_2.c(new StringBuilder(), amount, "000");
                        androidx.lifecycle.m_2.h("KMG201");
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
            request.put("charge_val", amount);
            request.count = 2;
            request.enabled = true;
            int result = WaonTransaction.execute("06110", request);
            if (result == 0) {
               androidx.lifecycle.m_2.h("KMG202");
            } else if (result == -1) {
               this.showError();
            } else if (result != -3 && result == -4) {
               androidx.lifecycle.m_2.f("LEAVE");
            }
         }
      }

      if (this.screenId == "KMG501") {
         if (action == 1) {
            androidx.lifecycle.m_2.h("KMG507");
         }

         if (action == 0) {
            this.goBack();
         }
      }

      if (this.screenId == "KMG507") {
         if (action != 0 && action != 2) {
            if (action == 1) {
               androidx.lifecycle.m_2.h("KMG502");
            } else {
               String url;
               if (action == 3) {
                  String permits = ResourceStore.permitsPath;
                  url = ResourceStore.getString(App.instance, "WEB_CREDIT_LIST_URL");
               } else {
                  // Actions from 4 upward pick numbered rule pages, so action 4 reads
                  // WEB_CREDIT_RULE_URL1 and action 5 reads WEB_CREDIT_RULE_URL2.
                  String key = "WEB_CREDIT_RULE_URL" + (action - 3);
                  String permits = ResourceStore.permitsPath;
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
               if ("02".equals(InputValidator.kind)) {
                  // cardFields layout for the credit flows: 0 tel number, 1 card number, 2 and 3
                  // expiry month and year, 4 security code, 5 to 7 auto-charge setting, 8 to 11
                  // tel numbers and their types, 12 the screen that started authentication, 13 and
                  // 14 send types, 15 the page number used for a resend.
                  cardFields = new String[16];

                  // card number, expiry month, expiry year and security code from inputs 2 to 5
                  int next;
                  // Fills indexes 1 to 4 only. Index 0, the tel number, stays null for this kind.
                  for (int index = 0; index < 4; index = next) {
                     next = index + 1;
                     cardFields[next] = this.getInput(index + 2);
                  }

                  this.readInputFields(5);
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
                  int result = WaonTransaction.executeWithRetry("02120", request);
                  if (result == 0) {
                     // user_inf is read as quote-free "KEY=value" pairs split by ';', such as
                     // TEL1=a;TELTYPE1=b. Entries without exactly one '=' are skipped, and keys
                     // that are absent leave their slots null.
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
                     androidx.lifecycle.m_2.h("KMG531");
                  } else if (result == -1) {
                     this.showError();
                  }
               } else if ("03".equals(InputValidator.kind)) {
                  cardFields = new String[13];

                  // Kind "03" also takes the tel number, so it fills indexes 0 to 4 from inputs 2
                  // to 6.
                  for (int index = 0; index < 5; index++) {
                     cardFields[index] = this.getInput(index + 2);
                  }

                  this.readInputFields(6);
                  if (!InputValidator.isValidTelNumber(cardFields[0]) || !InputValidator.isValidCardNumber(cardFields[1])) {
                     break creditEntry;
                  }

                  if (!InputValidator.isValidExpiry(cardFields[2], cardFields[3]) || !InputValidator.isValidSecurityCode(cardFields[4])) {
                     break creditEntry;
                  }

                  androidx.lifecycle.m_2.h("KMG503");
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
               // Code 8001 from the lock check stops the step before any input is read.
               if (FelicaCard.checkCardLocked(true) == 8001) {
                  this.showError();
                  break creditSetting;
               }

               // Reuses the cardFields array made on KMG502, so this screen must only be reached
               // after it.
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
                  break creditSetting;
               }

               androidx.lifecycle.m_2.h("KMG505");
            }

            if (action == 0) {
               this.goBack();
            }
         }
      }

      if (this.screenId == "KMG505") {
         if (action == 1) {
            if ("02".equals(InputValidator.kind)) {
               ScreenState request = new ScreenState();
               request.put("credit_no", cardFields[1]);
               request.put("ac_set", cardFields[5]);
               if (InputValidator.isAutoChargeOn(cardFields[5])) {
                  // Settings are entered in thousands of yen, so "5" is sent as "5000". The
                  // amounts are sent only when auto-charge is on.
                  request.put("ac_judge_amount", cardFields[6] + "000");
                  request.put("ac_amount", cardFields[7] + "000");
               }

               request.count = 0;
               int result = WaonTransaction.execute("02180", request);
               if (result == 0) {
                  androidx.lifecycle.m_2.h("KMG506");
               } else if (result == -1) {
                  this.showError();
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
                  androidx.lifecycle.m_2.h("KMG506");
               } else if (result == -1) {
                  this.showError();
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
         String authCode = App.authCode;
         if (action != 0) {
            if (action != 1) {
               if (action == 2) {
                  ScreenState request = new ScreenState();
                  // A resend goes to the page number kept in cardFields[15] when the code was
                  // first requested on KMG531.
                  request.put("page_no", cardFields[15]);
                  request.count = 0;
                  int result = WaonTransaction.executeWithRetry("03140", request);
                  if (result == 0) {
                     androidx.lifecycle.m_2.d(18, "SMSを再送信しました。\\n\\n認証コードを確認できるWEBページのURLをSMSで送信しました。専用ページにて認証コードを確認してください。");
                  } else if (result == -1) {
                     this.showError();
                  }
               }
            } else {
               ArrayList selectedItems = this.selectedItems;
               if (selectedItems != null) {
                  String kind = InputValidator.kind;
                  if (selectedItems.size() != 0) {
                     // The code must be exactly four picks. They are joined in the order picked
                     // and then encoded before sending.
                     if (selectedItems.size() != 4) {
                        InputValidator.showMessage("KMMZ79");
                     } else {
                        StringBuffer buffer = new StringBuffer();
                        for (int index = 0; index < selectedItems.size(); index++) {
                           buffer.append((String) selectedItems.get(index));
                        }

                        ScreenState request = new ScreenState();
                        request.put("trade_auth_code", ByteEncoder.encode(buffer.toString().getBytes()));
                        request.count = 0;
                        int result = WaonTransaction.executeWithRetry("02140", request);
                        // cardFields[12] decides where a successful check returns to: KMG502
                        // continues to the new-setting screen and KMG521 to the change screen.
                        if (result == 0 && "KMG502".equals(cardFields[12])) {
                           androidx.lifecycle.m_2.h("KMG503");
                        } else if (result == 0 && "KMG521".equals(cardFields[12])) {
                           androidx.lifecycle.m_2.h("KMG522");
                        } else if (result == -1) {
                           this.showError();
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
         // Example: for kind "03", action 1 becomes item 2 and opens KMG600. Back, action 0, is
         // never shifted.
         if ("03".equals(InputValidator.kind) && action >= 1) {
            item = action + 1;
         } else {
            item = action;
         }

         if (item == 1) {
            androidx.lifecycle.m_2.h("KMG521");
         }

         if (item == 2) {
            androidx.lifecycle.m_2.h("KMG600");
         }

         if (item == 3) {
            androidx.lifecycle.m_2.h("KMG510");
         }

         if (item == 0) {
            this.goBack();
         }
      }

      creditChange: {
         if (this.screenId == "KMG521") {
            if (action == 1) {
               // Same layout as on KMG502, with index 0 unused because this flow takes no tel
               // number.
               cardFields = new String[16];

               int next;
               for (int index = 0; index < 4; index = next) {
                  next = index + 1;
                  cardFields[next] = this.getInput(index + 2);
               }

               this.readInputFields(5);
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
                  androidx.lifecycle.m_2.h("KMG531");
               } else if (result == -1) {
                  this.showError();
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
                  this.showError();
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

               androidx.lifecycle.m_2.h("KMG524");
            }

            if (action == 0) {
               this.goBack();
            }
         }
      }

      if (this.screenId == "KMG524") {
         if (action == 1) {
            ScreenState request = new ScreenState();
            request.put("credit_no", cardFields[1]);
            request.put("ac_set", cardFields[5]);
            if (InputValidator.isAutoChargeOn(cardFields[5])) {
               request.put("ac_judge_amount", cardFields[6] + "000");
               request.put("ac_amount", cardFields[7] + "000");
            }

            request.count = 0;
            int result = WaonTransaction.execute("03180", request);
            if (result == 0) {
               androidx.lifecycle.m_2.h("KMG525");
            } else if (result == -1) {
               this.showError();
            }
         }

         if (action == 0) {
            this.goBack();
         }
      }

      if (this.screenId == "KMG531") {
         if (action == 1) {
            // The page number is kept so that KMG508 can resend to the same destination.
            cardFields[15] = cardFields[9];
            ScreenState request = new ScreenState();
            request.put("page_no", cardFields[9]);
            request.count = 0;
            // Send type "2" uses 02130 and leads to typed code entry on KMG532. Any other value
            // uses 03130 and the emoji picker on KMG508.
            int result = WaonTransaction.executeWithRetry("2".equals(cardFields[13]) ? "02130" : "03130", request);
            if (result == 0) {
               if ("2".equals(cardFields[13])) {
                  androidx.lifecycle.m_2.h("KMG532");
               } else {
                  Hashtable response = WaonTransaction.savedResponse;
                  emojiCharacters = new String[10];
                  emojiImages = new String[10];

                  // Reads ten emoji character and image pairs, numbered 0 to 9. A missing key
                  // leaves null in that slot.
                  for (int index = 0; index < 10; index++) {
                     emojiCharacters[index] = (String) response.get("emoji_character_" + Integer.toString(index));
                     emojiImages[index] = (String) response.get("emoji_image_" + Integer.toString(index));
                  }

                  androidx.lifecycle.m_2.h("KMG508");
               }
            } else if (result == -1) {
               this.showError();
            }
         }

         // Same as action 1 but for the second tel number, using indexes 11 and 14.
         if (action == 2) {
            cardFields[15] = cardFields[11];
            ScreenState request = new ScreenState();
            request.put("page_no", cardFields[11]);
            request.count = 0;
            int result = WaonTransaction.executeWithRetry("2".equals(cardFields[14]) ? "02130" : "03130", request);
            if (result == 0) {
               if ("2".equals(cardFields[14])) {
                  androidx.lifecycle.m_2.h("KMG532");
               } else {
                  Hashtable response = WaonTransaction.savedResponse;
                  emojiCharacters = new String[10];
                  emojiImages = new String[10];

                  for (int index = 0; index < 10; index++) {
                     emojiCharacters[index] = (String) response.get("emoji_character_" + Integer.toString(index));
                     emojiImages[index] = (String) response.get("emoji_image_" + Integer.toString(index));
                  }

                  androidx.lifecycle.m_2.h("KMG508");
               }
            } else if (result == -1) {
               this.showError();
            }
         }

         if (action == 3) {
            String permits = ResourceStore.permitsPath;
            InputValidator.openUrl(ResourceStore.getString(App.instance, "INQUIRY_TEL_URL"));
         }

         if (action == 0) {
            this.goBack();
         }
      }

      authCodeEntry: {
         if (this.screenId == "KMG532") {
            if (action == 1) {
               String input = this.getInput(2);
               if (!InputValidator.isNotEmpty(input)) {
                  InputValidator.showMessage("KMMZ75");
                  break authCodeEntry;
               }

               String permits = ResourceStore.permitsPath;
               // The auth code must have exactly the length set by INCHK_AUTH_CD_CONST.
               if (!InputValidator.hasLength(ResourceStore.getInt(App.instance, "INCHK_AUTH_CD_CONST"), input)) {
                  InputValidator.showMessage("KMMZ76");
                  break authCodeEntry;
               }

               if (!InputValidator.isNumeric(input)) {
                  InputValidator.showMessage("KMMZ77");
                  break authCodeEntry;
               }

               ScreenState request = new ScreenState();
               request.put("trade_auth_code", input);
               request.count = 0;
               int result = WaonTransaction.executeWithRetry("02140", request);
               if (result == 0 && "KMG502".equals(cardFields[12])) {
                  androidx.lifecycle.m_2.h("KMG503");
               } else if (result == 0 && "KMG521".equals(cardFields[12])) {
                  androidx.lifecycle.m_2.h("KMG522");
               } else if (result == -1) {
                  this.showError();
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
                  this.showError();
                  break pointSetting;
               }

               // Replaces the credit layout with three fields: 0 the setting and 1 and 2 the
               // amounts. KMG601 relies on this shape.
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

               androidx.lifecycle.m_2.h("KMG601");
            }

            if (action == 0) {
               this.goBack();
            }
         }
      }

      if (this.screenId == "KMG601") {
         if (action == 1) {
            ScreenState request = new ScreenState();
            request.put("ac_set", cardFields[0]);
            if (InputValidator.isAutoChargeOn(cardFields[0])) {
               request.put("ac_judge_amount", cardFields[1] + "000");
               request.put("ac_amount", cardFields[2] + "000");
            }

            request.count = 0;
            request.enabled = true;
            int result = WaonTransaction.execute("04110", request);
            if (result == 0) {
               androidx.lifecycle.m_2.h("KMG602");
            } else if (result == -1) {
               this.showError();
            } else if (result != -3 && result == -4) {
               androidx.lifecycle.m_2.f("LEAVE");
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
                  this.showError();
                  break cancelAutoCharge;
               }

               String kind = InputValidator.kind;
               String serviceCode = FelicaCard.serviceCode;
               if (!serviceCode.equals("01")) {
                  serviceCode.equals("00");
                  this.goBack();
                  break cancelAutoCharge;
               }

               ScreenState request = new ScreenState();
               request.count = 0;
               request.enabled = true;
               String operation;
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
                  // The enabled flag picks which completion screen follows a successful cancel.
                  if (!this.enabled) {
                     androidx.lifecycle.m_2.h("KMG511");
                  } else {
                     androidx.lifecycle.m_2.h("KMG512");
                  }
               } else if (result == -1) {
                  this.showError();
               } else if (result != -3 && result == -4) {
                  androidx.lifecycle.m_2.f("LEAVE");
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
               String input = this.getInput(3);
               amount = input;
               // The largest point charge allowed is the sum of the two limits.
               int maxPoints = limits[0] + limits[1];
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

               // At most six digits, so Integer.parseInt below cannot overflow.
               if (!InputValidator.isLengthInRange(1, 6, input)) {
                  InputValidator.showMessage("KMMZ2K");
                  break pointCharge;
               }

               if (Integer.parseInt(input) == 0) {
                  InputValidator.showMessage("KMMZ1F");
                  break pointCharge;
               }

               int points = Integer.parseInt(input);
               if (points > maxPoints) {
                  InputValidator.showMessage("KMMZ39");
                  break pointCharge;
               }

               String areaCode = FelicaCard.areaCode;
               // Point charging requires area code "01" and card subtype code "01". Any other
               // value shows its own message.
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

               if (!InputValidator.isWithinChargeLimit(points)) {
                  InputValidator.showMessage("KMMZ1I");
                  break pointCharge;
               }

               androidx.lifecycle.m_2.h("KMGA01");
            }

            if (action == 2) {
               ScreenState request = new ScreenState();
               request.count = 0;
               request.enabled = true;
               request.setFlag(true);
               int result = WaonTransaction.executeWithRetry("09110", request);
               if (result == 0) {
                  Hashtable response = WaonTransaction.savedResponse;
                  // Both response keys must be present; the point map opens before the area id is
                  // set.
                  String enablePoint = ((String) response.get("dl_enable_point_0")).toString();
                  String nearestPoint = ((String) response.get("dl_nearest_point")).toString();
                  new NearestPointMap(enablePoint, nearestPoint).show();
                  MessageDialog.lastAreaId = "KDFBZ3";
               } else if (result == -1) {
                  this.showError();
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
            request.put("charge_val", amount);
            // Same request shape as the yen charge on KMG201, with count 2 and enabled set.
            request.count = 2;
            request.enabled = true;
            int result = WaonTransaction.execute("07110", request);
            if (result == 0) {
               androidx.lifecycle.m_2.h("KMGA02");
            } else if (result == -1) {
               this.showError();
            } else if (result != -3 && result == -4) {
               androidx.lifecycle.m_2.f("LEAVE");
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
         this.handleWebOption(action);
      }

      if (this.screenId == "KMGW10") {
         if (action == 0) {
            // pageIndex is set to -1 before showError runs, so the page state is already reset
            // when it runs.
            pageIndex = -1;
            this.showError();
         }

         if (action == 1) {
            // When errorText is "0", the next action does nothing.
            if (errorText.equals("0")) {
               return;
            }

            ++pageIndex;
            this.goBack();
         }

         if (action == 2) {
            int current = pageIndex;
            // At page 0 the previous action does nothing, so pageIndex never goes below 0 here.
            if (current != 0) {
               pageIndex = current - 1;
               this.goBack();
            }
         }
      }
   }
}
