/*
 * Builds one of five screens chosen by a screen ID: a payment confirmation screen, a cancellation
 * confirmation screen, a result screen for each, and a KMGZ19 screen with a message and an execute
 * button. The confirmation screens and KMGZ19 copy six arguments into the shared static params
 * array. The result screens are built with null args and only read that array, so a confirmation
 * screen must run first. On execute, the button handler shows a login screen and then sends
 * params[0] through WaonTransaction with code "27110" for payment or "28110" for cancellation. On
 * success it writes fields from the saved response into params and opens the matching result
 * screen.
 */
package app.autocharge;

import java.util.Hashtable;

import app.felica.BaseScreen;
import app.felica.FelicaCard;
import app.felica.InputValidator;
import app.felica.LoginScreen;
import app.felica.MessageDialog;
import app.felica.ScreenState;
import app.felica.WaonTransaction;

import waon.app.App;

/**
 * WAON決済画面。
 * 決済（KNG001 / KNG002）、取消（KNG101 / KNG102）、KMGZ19 の各画面を扱う。
 */
public final class PaymentTradeScreen extends BaseScreen{

	public static String[] params; //画面間で受け渡す値（[0]トレード認証コード, [1]金額, [2]チャージ額, [3]支払後残高, [4]取引種別, [5]注文番号）

	/**
	 * 画面IDに応じた画面を生成する。
	 * @param currentScreenName 画面ID
	 * @param args              画面に渡す引数（KNG002 / KNG102 では null）
	 */
	public PaymentTradeScreen(String currentScreenName, String[] args){
		super(currentScreenName);
		screenId  = currentScreenName;

		//画面制御
		if(screenId == "KNG001"){ //決済確認画面
			MessageDialog.lastAreaId = "KDFBZ8";

			// Copying into the static array lets the later result screen, built with null args,
			// read the same values; args must hold at least six elements or the loop throws.
			PaymentTradeScreen.params = new String[6];			// 受け取った引数をクラス変数に保存
			for (int i=0;i<6;i++)PaymentTradeScreen.params[i] = args[i];

			String currentWaon = String.valueOf(FelicaCard.balance);

			int y = addTitle("KDFBZ8");
			y += addMessage(y, "KDFSF0") + 25;
			y += addText(0, "注文番号", 0, y);
			y += addText(0, params[5], 0, y);
			y += addText(0, "現在のWAON残高", 0, y);
			y += addText(0, InputValidator.formatAmount(currentWaon).concat("円"), 0, y);
			y += addText(0, "購入金額", 0, y);
			y += addText(0, InputValidator.formatAmount(params[1]).concat("円"), 0, y);
			// The auto-charge row appears only for trade types "07" and "08"; params[4] must be
			// non-null here, or equals throws a NullPointerException.
			if(params[4].equals("07") || params[4].equals("08")){ //オートチャージ額を表示
				y += addText(0, "ｵｰﾄﾁｬｰｼﾞ", 0, y);
				y += addText(0, InputValidator.formatAmount(params[2]).concat("円"), 0, y);
			}
			y += addText(0, "支払後WAON残高", 0, y);
			// The extra 25 leaves a gap before the execute button, which is centred at half the
			// screen width.
			y += addText(0, InputValidator.formatAmount(params[3]).concat("円"), 0, y) + 25;
			addButton(1, "KDFCF0", getScreenWidth() / 2, y);
			setButton(0, "KDFM00");
			// Initial focus goes to the execute button, the one added with index 1.
			focusId = 1;
			setSoftKeys("ﾒﾆｭｰ", "");
		}
		if(screenId == "KNG101"){	//取消確認画面
			MessageDialog.lastAreaId = "KDFBZ9";

			PaymentTradeScreen.params = new String[6];			// 受け取った引数をクラス変数に保存
			for (int i=0;i<6;i++)PaymentTradeScreen.params[i] = args[i];

			String currentWaon = String.valueOf(FelicaCard.balance);

			int y = addTitle("KDFBZ9");
			y += addMessage(y, "KDFSG0") + 25;
			y += addText(0, "注文番号", 0, y);
			y += addText(0, params[5], 0, y);
			y += addText(0, "現在のWAON残高", 0, y);
			y += addText(0, InputValidator.formatAmount(currentWaon).concat("円"), 0, y);
			y += addText(0, "取消金額", 0, y);
			y += addText(0, InputValidator.formatAmount(params[1]).concat("円"), 0, y);
			y += addText(0, "取消後WAON残高", 0, y);
			y += addText(0, InputValidator.formatAmount(params[3]).concat("円"), 0, y) + 25;
			addButton(1, "KDFCG0", getScreenWidth() / 2, y);
			setButton(0, "KDFM00");
			focusId = 1;
			setSoftKeys("ﾒﾆｭｰ", "");
		}
		if(screenId == "KNG002"){ //決済結果画面
			// A lock check result of 8001 calls App.onCardCheckFailed, and the screen is still
			// built afterwards.
			if(FelicaCard.checkCardLocked(true) == 8001){
				App.onCardCheckFailed();
			}

			// The balance shown is read when this result screen is built, not the params[3] figure
			// shown on the confirmation screen.
			String currentWaon = String.valueOf(FelicaCard.balance);

			int y = addTitle("KDFBZ8");
			y += addMessage(y, "KDFSF1") + 25;
			y += addText(0, "注文番号", 0, y);
			y += addText(0, params[5], 0, y);
			y += addText(0, "支払金額", 0, y);
			y += addText(0, InputValidator.formatAmount(params[1]).concat("円"), 0, y);
			if(params[4].equals("07") || params[4].equals("08")){ //オートチャージ額を表示
				y += addText(0, "ｵｰﾄﾁｬｰｼﾞ", 0, y);
				y += addText(0, InputValidator.formatAmount(params[2]).concat("円"), 0, y);
			}
			y += addText(0, "支払後WAON残高", 0, y);
			addText(0, InputValidator.formatAmount(currentWaon).concat("円"), 0, y);
			setButton(0, "KDFM00");
			// Focus is 0 because no index-1 button is added on result screens.
			focusId = 0;
			setSoftKeys("ﾒﾆｭｰ", "");
		}
		if(screenId == "KNG102"){	//取消結果画面
			if(FelicaCard.checkCardLocked(true) == 8001){
				App.onCardCheckFailed();
			}

			String currentWaon = String.valueOf(FelicaCard.balance);

			int y = addTitle("KDFBZ9");
			y += addMessage(y, "KDFSG1") + 25;
			y += addText(0, "注文番号", 0, y);
			y += addText(0, params[5], 0, y);
			y += addText(0, "取消金額", 0, y);
			y += addText(0, InputValidator.formatAmount(params[1]).concat("円"), 0, y);
			y += addText(0, "取消後WAON残高", 0, y);
			addText(0, InputValidator.formatAmount(currentWaon).concat("円"), 0, y);
			setButton(0, "KDFM00");
			focusId = 0;
			setSoftKeys("ﾒﾆｭｰ", "");
		}

		if(screenId == "KMGZ19"){
			PaymentTradeScreen.params = new String[6]; 	// 受け取った引数をクラス変数に保存
			for (int i=0;i<6;i++)PaymentTradeScreen.params[i] = args[i];

			int y = addMessage(0, "KDFSF2") + 25;
			addButton(1, "KDFCZ9", getScreenWidth() / 2, y);
			setButton(0, "KDFM00");
			focusId = 1;
			setSoftKeys("ﾒﾆｭｰ", "");
		}
	}

	/**
	 * ボタン押下処理。
	 * 決済・取消の通信と画面遷移を行う。
	 * @param n ボタンのインデックス（0=戻る, 1=実行）
	 */
	@Override
	public final void onAction(int n){

		if(screenId == "KNG001"){
			if(n== 0){
				finish();
			}
			if(n== 1){
				// The transaction runs only if isLoggedIn is true once the login screen has been
				// shown.
				new LoginScreen("KNG001").show();

				if(LoginScreen.isLoggedIn()){
					ScreenState rwr = new ScreenState();
					// Only the trade auth code from params[0] goes in the request state; count
					// starts at 0.
					rwr.put("trade_auth_code", PaymentTradeScreen.params[0]);
					rwr.count = 0;
					rwr.enabled = true;

					// 0 means success and -1 is handled below; any other value leaves this screen
					// open with nothing changed.
					int iresult = WaonTransaction.execute("27110", rwr);
					if(iresult == 0) {
						// 成功時：KNG002 へ
						Hashtable ht = WaonTransaction.savedResponse;
						// The amount, charge and trade type are overwritten from the response
						// before KNG002 reads them; params[3] and params[5] keep the values passed
						// to KNG001.
						PaymentTradeScreen.params[1] = (String)ht.get("trade_val");
						PaymentTradeScreen.params[2] = (String)ht.get("charge_val");
						PaymentTradeScreen.params[4] = (String)ht.get("trade_type");
						new PaymentTradeScreen("KNG002", null).show();
					}else if(iresult == -1 ) {
						// On -1 the card lock state is checked again, with its result ignored, and
						// the screen closes.
						FelicaCard.checkCardLocked(true);
						finish();
					}
				}
			}
		}

		if(screenId == "KNG101"){
			if(n== 0){
				finish();
			}

			if(n== 1){
				new LoginScreen("KNG002").show();

				if(LoginScreen.isLoggedIn()){
					ScreenState rwr = new ScreenState();
					rwr.put("trade_auth_code", PaymentTradeScreen.params[0]);
					rwr.count = 0;
					rwr.enabled = true;

					int iresult = WaonTransaction.execute("28110", rwr);
					if(iresult == 0) {
						// 成功時：KNG102 へ
						Hashtable ht = WaonTransaction.savedResponse;
						// Only the amount is replaced, taken from cancel_val; KNG102 also reads
						// params[5] as passed to KNG101.
						PaymentTradeScreen.params[1] = (String)ht.get("cancel_val");
						new PaymentTradeScreen("KNG102", null).show();
					}else if(iresult == -1) {
						FelicaCard.checkCardLocked(true);
						// After the lock check, the TelopScreen loop runs, and then throw null
						// raises a NullPointerException, so this path never returns normally.
						new TelopScreen().runLoop();
						throw null;
					}
				}
			}

		}

		// Result screens react only to button 0.
		if(screenId == "KNG002" && n== 0){
			finish();
		}
		if(screenId == "KNG102" && n== 0){
			finish();
		}
		if(screenId == "KMGZ19"){

			if(n== 0){
				finish();
			}

			if(n== 1){
				// params[0] here holds the value passed when this KMGZ19 screen was built.
				InputValidator.handleTradeResult(PaymentTradeScreen.params[0]);
			}
		}
	}

}
