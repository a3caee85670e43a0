/*
 * Builds and handles the card screens. The constructor lays out whichever screen its ID selects:
 * the menu, the authenticated menu, local and center trade history, charge, card touch, touch
 * result or card info. onButtonClick and onCancel then act on input for that screen. Screens share
 * state through static fields: tradeData holds the rows the history screens draw, pageIndex drives
 * the paging loops that rebuild a history screen after each show() until it becomes -1, and
 * cancelled and scanResult carry the card-touch outcome back to the charge screen. The touch
 * screen starts a worker thread and the result screen starts a timer, and the exit paths stop
 * both.
 */
package app.autocharge;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.util.Hashtable;
import java.util.Timer;

import androidx.lifecycle.AppHelpers;

import app.felica.BaseScreen;
import app.felica.CardDate;
import app.felica.ContentViewBuilder;
import app.felica.FelicaCard;
import app.felica.InputValidator;
import app.felica.LoginScreen;
import app.felica.MessageDialog;
import app.felica.ResourceStore;
import app.felica.ScreenState;
import app.felica.WaonCard;
import app.felica.WaonTransaction;

import waon.app.App;

/**
 * WAONカード関連の各画面を表示するクラスです。
 */
public final class CardScreen extends BaseScreen {
	
	/** 利用履歴データ */
	public static Hashtable tradeData;
	/** スクロール用 */
	public static int pageIndex;
	/** 次頁ありフラグ */
	public static boolean hasNextPage;
	/** タイマー */
	public Timer timer = null;
	
	/** 直前表示画面 ID */
	public static String lastScreen = "";
	/** カードタッチ画面のスレッド */
	public Thread worker = null;
	/** 処理中断フラグ */
	public static boolean cancelled;
	/** カードタッチ処理で表示するメッセージ（null の場合は結果画面を表示） */
	public static String scanResult = "";

	/**
	 * コンストラクタ
	 * @param screenId 表示画面ＩＤ
	 */
	public CardScreen( String screenId ) {
		// The base constructor runs first. Everything below only decides which layout block
		// matches the ID.
		super( screenId );
		//----------------------------------------
		// メニュー画面表示
		//----------------------------------------
		// タイトル画面からの遷移時
		if( screenId == "START" ) {
			// When arriving from the title, the ID is replaced by the menu ID and the dialog area
			// is set, so the menu block below builds the layout.
			MessageDialog.lastAreaId = "KDFBZ6";
			this.screenId = "KMGZ10";
		}
		else {
			this.screenId = screenId;
		}
		// メニュー画面処理
		if( this.screenId == "KMGZ10" ) {
			// Layout starts below the header area's height. Each addGap returns the height it
			// used, which later blocks add to the running Y.
			addGap( areaHeight( "KDFBZ6" ), "KDFSZA" );
			// 選択肢
			addButton( 1, "KDFMZA" );
			addButton( 2, "KDFMZ3" );
			addButton( 3, "KDFMZG" );
			// Buttons 4 to 7 exist only when their image resource is present, so the matching
			// cases in onButtonClick can only fire then.
			if( ResourceStore.hasImage( "KDFMZQ" ) ) addButton( 4, "KDFMZQ" );
			if( ResourceStore.hasImage( "KDFMZS" ) ) addButton( 5, "KDFMZS" );
			if( ResourceStore.hasImage( "KDFMZU" ) ) addButton( 6, "KDFMZU" );
			if( ResourceStore.hasImage( "KDFMZW" ) ) addButton( 7, "KDFMZW" );
			addButton( 0, "KDFM0I" );
			// フッターボタン
			focusId = 1;
			setFooter( "戻る" , "" );
		}
		//----------------------------------------
		// 認証画面表示
		//----------------------------------------
		if( this.screenId == "KMGZ12" ) {
			MessageDialog.lastAreaId = "KDFBZ7";
			// When handleRegistrationFlow returns true, the screen closes without a layout.
			// Otherwise LoginScreen is shown first, and the menu is built only if isLoggedIn then
			// reports success.
			if( InputValidator.handleRegistrationFlow() ) {
				closeScreen();
			}
			else {
				// ログインチェック
				LoginScreen maskLogin = new LoginScreen( "KMGZ12" );
				maskLogin.show();
				
				// ログイン失敗
				if( LoginScreen.isLoggedIn() == false  ) {
					closeScreen();
				}
				else {
					addGap( areaHeight( "KDFBZ7" ), "KDFSX5" );
					addButton( 1, "KDFMZ6" );
					addButton( 2, "KDFMZJ" );
					addButton( 3, "KDFMZO" );
					addButton( 4, "KDFMZP" );
					addButton( 0, "KDFM00" );
					// フッターボタンを設定
					focusId = 1;
					setFooter( "ﾒﾆｭｰ" , "" );
				}
			}
		}
		//----------------------------------------
		// 利用履歴選択画面
		//----------------------------------------
		if( this.screenId == "KMG300" ) {
			// tradeData is null when the history could not be built, and then only the menu button
			// is added, with focus on it.
			Hashtable tmpData = tradeData;
			int tmpY = areaHeight( "KDFBZ7" );
			if( tmpData != null ) {
				// ポイント
				tmpY = addPointLines( tmpY, FelicaCard.cardSubtypeCode, tmpData );
				// ヘッダ
				String title = "利用履歴";
				int charNo = drawText( 0 , title, 0, tmpY+25 );
				tmpY += charNo + 25;
				tmpY += addGap( tmpY , "KDFBZ1" );
				// データ
				addTradeLines( tmpY, this.screenId, tmpData );
				
				// ナビゲーションボタン
				if ( Integer.parseInt( (String)tmpData.get( "data_cnt" ) ) > ResourceStore.getDefinitionInt( App.instance , "TRADE_DISP_NUM" ) * 2 - 1 ) {
					if ( pageIndex == 0 ) {
						focusId = 1;
						addButton( 1, "KDFM0O" );
					}
					else {
						focusId = 1;
						addButton( 1, "KDFM0F" );
					}
				}
				else {
					focusId = 0;
				}
			}
			else {
				focusId = 0;
			}
			// メニューに戻るボタン
			addButton( 0, "KDFM00" );
			// フッターボタン
			setFooter( "ﾒﾆｭｰ" , "" );
		}
		//----------------------------------------
		// 利用履歴表示（センター側）画面
		//----------------------------------------
		if( this.screenId == "KMG310" ) {
			Hashtable tmpData = tradeData;
			pageIndex = pageIndex;
			// 次ページ有無
			if( String.valueOf( tmpData.get( "next_flg" ) ).equals( "0" )  ) {
				hasNextPage = false;
			}
			else {
				hasNextPage = true;
			}
			int tmpY = areaHeight( "KDFBZ7" );
			tmpY += addGap( tmpY , "KDFS3A" ) + 25;
			tmpY += addGap( tmpY, "KDFBZ1" );
			// データ
			addTradeLines( tmpY, this.screenId, tmpData );
			// ボタン
			if ( !hasNextPage ) {
				if ( pageIndex == 0 ) {
					focusId = 0;
				}
				else {
					addButton( 2, "KDFM0C" );
					focusId = 2;
				}
			}
			else {
				addButton( 1, "KDFM09" );
				focusId = 1;
				if ( pageIndex != 0 ) {
					addButton( 2, "KDFM0C" );
				}
			}
			// メニューに戻るボタン
			addButton( 0, "KDFM00" );
			// フッターボタン
			setFooter( "ﾒﾆｭｰ" , "" );
		}
		//----------------------------------------
		// チャージ画面
		//----------------------------------------
		if( this.screenId == "KMGX10" ) {
			// Records the caller so later screens can read it through lastScreen.
			lastScreen = previousScreenId;
			int tmpY = areaHeight( "KDFBZ7" );
			tmpY += addGap( tmpY, "KDFSX6" );
			// 画像
			addImage( 1, "KDFCX5", ( screenWidth() / 2 ), ( tmpY + 55 ) );
			// メニューに戻るボタン
			addButton( 0, "KDFM0I" );
			// フッターボタン
			focusId = 1;
			setFooter( "戻る" , "" );
		}
		//----------------------------------------
		// カードタッチ画面
		//----------------------------------------
		if( this.screenId == "KMGX11" ) {
			// Ten frame resources, each shown for 200 ms in a loop (setOneShot false).
			String[] tmpPath = {
				"KDFEA000",
				"KDFEA001",
				"KDFEA002",
				"KDFEA003",
				"KDFEA004",
				"KDFEA005",
				"KDFEA006",
				"KDFEA007",
				"KDFEA008",
				"KDFEA009"
			};
			lastScreen = previousScreenId;
			int tmpY = areaHeight( "KDFBZ7" );
			// 前回のアニメーションを停止し、ビットマップを解放
			if( animation != null ) {
				if( animation.isRunning() == true ) {
					animation.stop();
				}
				for( int i = 0; i < animation.getNumberOfFrames(); i ++ ) {
					Bitmap b = ((BitmapDrawable)( animation.getFrame( i ) )).getBitmap();
					if( b != null && b.isRecycled() == false ) {
						b.recycle();
					}
				}
			}
			animation = new AnimationDrawable();
			for( int i = 0; i < tmpPath.length; i ++ ) {
				animation.addFrame( new BitmapDrawable( App.instance.getResources(), ResourceStore.loadBitmap( App.instance, tmpPath[ i ] ) ), 200 );
			}
			animation.setOneShot( false );
			// 表示
			addItem( new ContentViewBuilder( this, tmpY, 1 ) );
			// 画像
			tmpY += lastHeight;
			addImage( 1, "KDFCX6", ( screenWidth() / 2 ), ( tmpY +25 ) );
			// メニューに戻るボタン
			addButton( 0, "KDFM0I" );
			// フッターボタン
			focusId = 1;
			setFooter( "戻る" , "" );
			// The worker starts only after the layout is complete. stopWorker interrupts it and
			// sets cancelled, which the charge screen checks when this screen returns.
			worker = new Thread( new CardTask( 0, this ) );
			worker.start();
		}
		//-----------------------------------------
		// カードタッチ結果画面
		//-----------------------------------------
		if( this.screenId == "KMGX12" ) { 
			// Expects tradeData to hold moneyzandaka and data_cnt. parseInt of a missing data_cnt
			// throws.
			Hashtable tmpData = tradeData;
			lastScreen = previousScreenId;
			int tmpY = areaHeight( "KDFBZ7" );
			// ヘッダ
			String title = "WAON残高";
			drawText( 0 , title, 0, tmpY );
			// 現在のWAON残高
			String balanceText = (String)tmpData.get( "moneyzandaka" ) + "WAON";
			// Right alignment: x = screen width − (text width + 8). With width 480 and text 120, x
			// = 352, leaving an 8-pixel margin.
			int valueX = screenWidth() - ( textWidth( 0, balanceText ) + 8 );
			int charNo = drawText( 0 , balanceText, valueX, tmpY );
			tmpY += charNo;
			// ポイント
			tmpY = addPointLines( tmpY, WaonCard.bonusCode, tmpData );
			// ヘッダ
			title = "利用履歴";
			charNo = drawText( 0 , title, 0, tmpY + 25 );
			tmpY += charNo + 25;
			tmpY += addGap( tmpY , "KDFBZ1" );
			// These rows are drawn from the raw table values without the TRADE definition lookup
			// or formatAmount that addTradeLines applies.
			for( int i= 0; i < Integer.parseInt( (String)tmpData.get( "data_cnt" ) ); i++ ){
				String date = (String)tmpData.get( "trade_date_" + i );
				String means = (String)tmpData.get( "charge_means_" + i );
				String amount = (String)tmpData.get( "use_val_" + i );
				valueX = screenWidth() - ( textWidth( 0, amount ) + 8 );
				// 利用日
				charNo = drawText( 1 , date, 5, tmpY );
				tmpY += charNo;
				// 利用種別
				drawText( 0 , means, 5, tmpY );
				// 利用金額
				charNo = drawText( 0 , amount, valueX, tmpY );
				tmpY += charNo;
				tmpY += addGap( tmpY , "KDFBZ1" );
			}
			// メニューに戻るボタン
			addButton( 0, "KDFM00" );
			// フッターボタン
			setFooter( "ﾒﾆｭｰ" , "" );
			focusId = 0;
			// タイマーを設定
			int seconds = ResourceStore.getDefinitionInt( App.instance, "WAON_CARD_RESULT_TIMEOUT" );
			timer = new Timer();
			timer.schedule( new ScheduledTask( 0, this ), seconds * 1000 );
		}
		//----------------------------------------
		// カード情報画面
		//----------------------------------------
		if( this.screenId == "KMGD00" ) {
			// カードのロック状態確認
			if( FelicaCard.checkCardLocked( true ) == 8001 ) {
				backScreen();
			}
			// ロック状態でない場合
			else {
				int tmpY = 0;
				lastScreen = previousScreenId;
				// The header height depends on the caller: KMGZ12 uses KDFBZ7, KMGZ05 uses KDFBZ4,
				// and any other caller leaves Y at 0.
				if( lastScreen.equals( "KMGZ12" ) ) {
					tmpY = areaHeight( "KDFBZ7" );
				}
				else if( lastScreen.equals( "KMGZ05" ) ) {
					tmpY = areaHeight( "KDFBZ4" );
				}
				else {
					;
				}
				// kind must be "02" or "03". Any other value ends in showFatalErrorAndExit, here
				// and again at the issuer lines below.
				if( "02".equals( InputValidator.kind ) ) {
					tmpY += addGap( tmpY, "KDFSD0" );
				}
				else if( "03".equals( InputValidator.kind ) ) {
					tmpY += addGap( tmpY, "KDFSD1" );
				}
				else {
					InputValidator.showFatalErrorAndExit();
				}
				tmpY += 25;
				// 本カードの入金上限額
				int charNo = drawText( 0 , "入金額の上限は" + InputValidator.formatAmount( LoginScreen.getParam("REM_VAL_LMT") ).concat( "円です。" ), 0,tmpY );
				tmpY += charNo + 25;
				// WAON番号
				charNo = drawText( 0 , "WAON番号", 0,tmpY );
				tmpY += charNo;
				charNo = drawText( 0 , FelicaCard.cardNumber, 0,tmpY );
				tmpY += charNo + 25;
				// ｺｰﾄﾞ（セキュリティコード）
				charNo = drawText( 0 , "ｺｰﾄﾞ", 0,tmpY );
				tmpY += charNo;
				charNo = drawText( 0 , LoginScreen.getParam( "SCRTY_CD" ), 0,tmpY );
				tmpY += charNo + 25;
				// JMBお得意様番号
				if( "03".equals( InputValidator.kind ) ) {
					charNo = drawText( 0 , "ご登録のJMBお得意様番号", 0,tmpY );
					tmpY += charNo;
					charNo = drawText( 0 , LoginScreen.getParam( "JMB_NO" ), 0,tmpY );
					tmpY += charNo + 25;
				}
				// WAON発行者
				if( "02".equals( InputValidator.kind ) ) {
					charNo = drawText( 0 , "ﾓﾊﾞｲﾙWAON発行者", 0,tmpY );
					tmpY += charNo;
					charNo = drawText( 0 , "ｻﾝﾌﾟﾙｲｼｭｱｰ", 0,tmpY );
					tmpY += charNo;
				}
				else if( "03".equals( InputValidator.kind ) ) {
					charNo = drawText( 0 , "ﾓﾊﾞｲﾙJMB WAON発行者", 0,tmpY );
					tmpY += charNo;
					charNo = drawText( 0 , "ｻﾝﾌﾟﾙﾊﾟｰﾄﾅｰ", 0,tmpY );
					tmpY += charNo;
				}
				else {
					InputValidator.showFatalErrorAndExit();
				}
				tmpY += 25;
				// The inner drawText draws the label and returns its height, so the issuer value
				// lands one line below it.
				drawText( 0 , "ｻﾝﾌﾟﾙｲｼｭｱｰ", 0, drawText( 0 , "ﾊﾞﾘｭｰ発行者", 0,tmpY ) + tmpY );
				// メニューに戻るボタン
				addButton( 0, "KDFM00" );
				// フッターボタン
				focusId = 0;
				setFooter( "ﾒﾆｭｰ" , "" );
			}
		}
	}

	/**
	 * タスクを停止します。
	 */
	public final void stopWorker() {
		// 生成済みスレッドを終了
		if( worker != null ) {
			// The thread is interrupted but not waited for, and the reference is dropped.
			// cancelled is set even when no worker exists, so the charge screen skips the result
			// step either way.
			worker.interrupt();
			worker = null;
		}
		cancelled = true;
	}
	
	/**
	 * ポイント情報を描画します。<br>
	 * <br>
	 * @param tmpY 表示対象のY座標
	 * @param cardSubtypeCode カード種別
	 * @param hashTable IDとラベルの組を保持するハッシュテーブル
	 * @return 描画後のY座標
	 */
	public final int addPointLines( int tmpY, String cardSubtypeCode, Hashtable hashTable ) {
		// The total line is drawn only for subtype "01". The expiry lines are drawn only when
		// pointused is "1". Point2 is drawn before point1, and each is skipped when null or "0".
		// The returned Y is below the last line drawn.
		if( "01".equals( cardSubtypeCode ) ) {
			String title = "ポイント数";
			drawText( 0, title, 0, tmpY );
			String valueText = (String)hashTable.get( "pointtatal" );
			valueText = valueText + "ﾎﾟｲﾝﾄ";
			int valueX = screenWidth() - ( textWidth( 0, valueText ) + 8 );
			int charNo = drawText( 0, valueText, valueX, tmpY );
			tmpY += charNo;
		}
		// ポイント失効日逆転処理
		Object pointused = hashTable.get( "pointused" );
		if( "1".equals( pointused ) ) {
			String point = (String)hashTable.get( "point2" );
			if( point != null && !"0".equals( point ) ) {
				String pointdate = (String)hashTable.get( "point2date" );
				drawText( 1, pointdate +"まで有効", 0, tmpY );
				String valueText = point + "ﾎﾟｲﾝﾄ";
				// Measured with font 1 because the line is drawn in font 1. Right-aligned with the
				// same 8-pixel margin.
				int valueX = screenWidth() - ( textWidth( 1, valueText ) + 8 );
				int charNo = drawText( 1, valueText, valueX, tmpY );
				tmpY += charNo;
			}
			point = (String)hashTable.get( "point1" );
			if( point != null && !"0".equals( point ) ) {
				String pointdate = (String)hashTable.get( "point1date" );
				drawText( 1, pointdate +"まで有効", 0, tmpY );
				String valueText = point + "ﾎﾟｲﾝﾄ";
				int valueX = screenWidth() - ( textWidth( 1, valueText ) + 8 );
				int charNo = drawText( 1, valueText, valueX, tmpY );
				tmpY += charNo;
			}
		}
		return tmpY;
	}
	
	//-----------------------------------------------------------------------------
	/**
	 * 利用履歴の行を描画します。<br>
	 * <br>
	 * @param tmpY 表示対象のY座標
	 * @param nowscreen 表示画面ＩＤ
	 * @param hashTable IDとラベルの組を保持するハッシュテーブル
	 */
	public final void addTradeLines( int tmpY, String nowscreen, Hashtable hashTable ) {
		// Rows per page: KMG300 uses twice TRADE_DISP_NUM, KMG310 uses CENTER_TRADE_DISP_NUM. Any
		// other screen leaves count at 0 and draws nothing.
		int count=0;
		if( nowscreen.equals( "KMG300" ) ){
			count=ResourceStore.getDefinitionInt( App.instance,"TRADE_DISP_NUM" ) * 2;
		}
		else if( nowscreen.equals( "KMG310" ) ){
			count=ResourceStore.getDefinitionInt( App.instance,"CENTER_TRADE_DISP_NUM" );
		}
		if( count != 0 ) {
			int keyOffset =0;
			int iActDataCount =0;
			int valueX = 0;
			String[]tradeDateArray=new String[count];
			String[]typeArray=new String[count];
			String[]amountArray=new String[count];
			try{
				if( nowscreen.equals( "KMG300" ) ){
					// Local history pages by offset. With TRADE_DISP_NUM 3, count is 6, so page 1
					// reads keys 6 to 11. Center pages come already split per request, so their
					// offset is 0.
					keyOffset=0 + pageIndex * count;
				}
				else {
					keyOffset=0;
				}
				iActDataCount = 0;
				// Reading stops at the first index where any of date, type or formatted amount is
				// null. iActDataCount is then the number of complete rows.
				while( ( iActDataCount < count ) ) {
					tradeDateArray[iActDataCount] = (String)hashTable.get( "trade_date_" + ( keyOffset + iActDataCount ) );
					typeArray[iActDataCount] = (String)hashTable.get( "charge_means_" + ( keyOffset + iActDataCount ) );
					amountArray[iActDataCount] = (String)hashTable.get( "use_val_" + (  keyOffset + iActDataCount ) );
					amountArray[iActDataCount] = InputValidator.formatAmount( amountArray[iActDataCount] );
					if( ( tradeDateArray[iActDataCount] == null ) || ( typeArray[iActDataCount] == null ) || ( amountArray[iActDataCount] == null ) ) {
						break;
					}
					iActDataCount ++;
				}
				//----------------------------------------
				// 利用履歴の表示
				//----------------------------------------
				for( int iIdx = 0; iIdx < iActDataCount; iIdx++ ) {
					// The TRADE definition for the type supplies the label (element 1) and the
					// unit key (element 2). The unit definition's element 0 is prefixed to the
					// amount.
					String[] typeDef = ResourceStore.getDefinitionList( "TRADE" + typeArray[iIdx] );
					count = typeDef.length;
					String[] unitDef = ResourceStore.getDefinitionList( "TRADE_UNIT" + typeDef[2] );
					count = unitDef.length;
					String valueText = unitDef[0] +amountArray[iIdx];
					valueX = screenWidth() - ( textWidth( 0, valueText ) + 8 );
					// 利用日
					int charNo = drawText( 1 , tradeDateArray[iIdx], 5, tmpY );
					tmpY += charNo;
					// 利用種別
					drawText( 0 , typeDef[1], 5, tmpY );
					// 利用金額
					charNo = drawText( 0 , unitDef[0] + amountArray[iIdx], valueX, tmpY );
					tmpY += charNo;
					tmpY += addGap( tmpY , "KDFBZ1" );
				}
			}
			catch( Exception e ) {
				;
			}
		}
	}
	
	/**
	 * キャンセル操作時の処理
	 */
	@Override
	public final void onCancel() {
		// 利用履歴選択画面
		if(  screenId == "KMG300" ) {
			// Setting pageIndex to -1 ends the paging loop that keeps rebuilding this history
			// screen.
			pageIndex = -1;
			this.backScreen();
		}
		// センター照会画面
		else if(  screenId == "KMG310" ) {
			pageIndex = -1;
			this.backScreen();
		}
		// カードタッチ画面
		else if(  screenId == "KMGX11" ) {
			// stopWorker sets cancelled before closing, so the charge screen does nothing further.
			stopWorker();
			this.closeScreen();
		}
		// カードタッチ結果画面
		else if(  screenId == "KMGX12" ) {
			// リーダーモードの停止
			WaonCard.stopReaderMode();
			// タイマーをキャンセル
			this.timer.cancel();
			this.timer.purge();
			this.timer = null;
			this.backScreen();
		}
		else {
			// Screens without their own cancel handling use the base behaviour.
			super.onCancel();
		}
	}

	/**
	 * Called by ScheduledTask when the KMGX12 result timer fires; it leaves the screen as cancel does.
	 */
	public final void onTimeout() {
		this.onCancel();
	}

	/**
	 * ボタン押下イベント
	 */
	@Override
	public final void onButtonClick( int whichButton )
	{
		// ===========================================================================================
		// メニュー画面
		// ===========================================================================================
		if ( this.screenId  == "KMGZ10" ) {
			if ( whichButton == 1 ) {
				// お問い合わせ先へ
				String requestAddress = ResourceStore.getDefinition( App.instance , "INQUIRY_TEL_URL" );
				InputValidator.openScreen( requestAddress );
			}
			if ( whichButton == 2 ) {
				previousScreenId = "KMGZ11";
				AppHelpers.openWaonScreen( "KMGC00" );
			}
			if ( whichButton == 3 ) {
				previousScreenId = screenId;
				AppHelpers.openWaonScreen( "KMGE00" );
			}
			if ( whichButton == 4 ) {
				// 利用規約表示へ
				if ( "03".equals( InputValidator.kind ) ) {
					String requestAddress = ResourceStore.getDefinition( App.instance , "SERVICE_RULE_JAL_SITE_URL" );
					InputValidator.openScreen( requestAddress );
				}
				else if ( "02".equals( InputValidator.kind ) ) {
					String requestAddress = ResourceStore.getDefinition( App.instance , "SERVICE_RULE_SITE_URL" );
					InputValidator.openScreen( requestAddress );
				}
				else InputValidator.showFatalErrorAndExit();
			}
			if ( whichButton == 5 ) {
				// The dialog area is switched to KDFBZ4 for KMG410 and set back to the menu's
				// KDFBZ6 when the call returns.
				MessageDialog.lastAreaId = "KDFBZ4";
				AppHelpers.openWaonScreen( "KMG410" );
				MessageDialog.lastAreaId = "KDFBZ6";
			}
			if (whichButton == 6 ) {
				// よくある質問へ
				String requestAddress = ResourceStore.getDefinition(App.instance , "FAQ_SITE_URL");
				InputValidator.openScreen(requestAddress);
			}
			if (whichButton == 7 ) {
				// プライバシーポリシーへ
				String requestAddress = ResourceStore.getDefinition(App.instance , "PRIVACY_POLICY_SITE_URL");
				InputValidator.openScreen(requestAddress);
			}
			if ( whichButton == 0 ) {
				// 終了
				closeScreen();
			}
		}
		// ===========================================================================================
		// 認証画面
		// ===========================================================================================
		if ( this.screenId == "KMGZ12" ) {
			// 利用履歴照会ボタン
			if ( whichButton == 1 ) {
				// カードのロック状態確認
				if( FelicaCard.checkCardLocked( true ) == 8001 ) {
					// ロック状態の場合
					backScreen();
				}
				// ロック状態でない場合
				else {
					// 枝番コードが0の場合
					if ( ( Integer.parseInt( FelicaCard.historyPointer, 2 ) == 0 ) ) {
						// メッセージダイアログ表示
						MessageDialog messageDialog = new MessageDialog( 10, ResourceStore.getLabel( "MSG_KMMZ34" ) );
						messageDialog.show();
					}
					else {
						String sChargeKind = "";
						//----------------------------------------
						// 利用履歴照会
						//----------------------------------------
						tradeData = new Hashtable();
						// There are count slots, filled from three card records. amountArray1 row
						// 0 holds each record's amount and row 1 its limit. Which row a type
						// displays is read later from element 3 of its TRADE definition.
						int count = ResourceStore.getDefinitionInt( App.instance,"TRADE_DISP_NUM" );
						int[][] amountArray1 = new int[2][count];
						String[] tradeDateArray = new String[count];
						String[] typeArray = new String[count];
						int iRecordCnt = count -1;
						// カードにより判断
						int newestSlot = Integer.parseInt( FelicaCard.historyPointer, 2 );
						Hashtable hashTable;
						if( newestSlot != 0 ) {
							if( 0 == newestSlot ) {
								iRecordCnt = count - 1 -newestSlot;
							}
							else {
								// The newest record goes in slot newestSlot − 1. For example,
								// newestSlot 2 puts it in slot 1.
								iRecordCnt = newestSlot -1;
							}
							// 入金レコード
							tradeDateArray[iRecordCnt] = String.valueOf( FelicaCard.recordFiveCounterA + 2005 ) + "/"
								+ InputValidator.padNumber ( FelicaCard.recordFiveCounterC, 2 ) + "/"
								+ InputValidator.padNumber ( FelicaCard.recordFiveCounterD, 2 ) + " "
								+ InputValidator.padNumber ( FelicaCard.recordFiveCounterE, 2 ) + ":"
								+ InputValidator.padNumber ( FelicaCard.recordFiveCounterF, 2 );
							sChargeKind = InputValidator.padNumber ( FelicaCard.recordFiveCounterB, 2 );
							// The type key is the two-digit counter B followed by the decimal
							// value of the binary text. B = 1 and text "101" give "015".
							typeArray[iRecordCnt] = sChargeKind + Integer.parseInt( FelicaCard.recordFiveText, 2 );
							amountArray1[0][iRecordCnt] = FelicaCard.recordFiveAmount;
							amountArray1[1][iRecordCnt] = FelicaCard.recordFiveLimit;
							// 出金カウンタレコード
							if( 0 == iRecordCnt ) {
								// Slots are filled backwards and wrap from 0 to count - 1. For
								// example, with count = 3 and newestSlot = 1, the three records land
								// in slots 0, 2 and 1.
								iRecordCnt = count -1;
							}
							else {
								iRecordCnt -= 1;
							}
							tradeDateArray[iRecordCnt] = String.valueOf( FelicaCard.recordSixCounterA + 2005 ) + "/"
								+ InputValidator.padNumber ( FelicaCard.recordSixCounterC, 2 ) + "/"
								+ InputValidator.padNumber ( FelicaCard.recordSixCounterD, 2 ) + " "
								+ InputValidator.padNumber ( FelicaCard.recordSixCounterE, 2 ) + ":"
								+ InputValidator.padNumber ( FelicaCard.recordSixCounterF, 2 );
							sChargeKind = InputValidator.padNumber ( FelicaCard.recordSixCounterB, 2 );
							typeArray[iRecordCnt] = sChargeKind + Integer.parseInt( FelicaCard.recordSixText, 2 );
							amountArray1[0][iRecordCnt] = FelicaCard.recordSixAmount;
							amountArray1[1][iRecordCnt] = FelicaCard.recordSixLimit;
							// 残分のレコード
							if( 0 == iRecordCnt ) {
								iRecordCnt = count -1;
							}
							else {
								iRecordCnt -= 1;
							}
							tradeDateArray[iRecordCnt] = String.valueOf( FelicaCard.recordSevenCounterA + 2005 ) + "/"
								+ InputValidator.padNumber ( FelicaCard.recordSevenCounterC, 2 ) + "/"
								+ InputValidator.padNumber ( FelicaCard.recordSevenCounterD, 2 ) + " "
								+ InputValidator.padNumber ( FelicaCard.recordSevenCounterE, 2 ) + ":"
								+ InputValidator.padNumber ( FelicaCard.recordSevenCounterF, 2 );
							sChargeKind = InputValidator.padNumber ( FelicaCard.recordSevenCounterB, 2 );
							typeArray[iRecordCnt] = sChargeKind + Integer.parseInt( FelicaCard.recordSevenText, 2 );
							amountArray1[0][iRecordCnt] = FelicaCard.recordSevenAmount;
							amountArray1[1][iRecordCnt] = FelicaCard.recordSevenLimit;
							hashTable = new Hashtable();
							//-----------------------------------------------------------------------
							// ●タイムラインデータの編成
							//-----------------------------------------------------------------------
							int itemNo = 0;
							String[] objArray = null;
							String tmpBuf1 = null;
							// Only slots that hold a record ("000" is an empty slot) advance
							// itemNo, so the keys run on without gaps; the loop stops at the
							// first slot that has no type.
							for( int n = 0; n < count; n ++ ) {
								// Definition element 0 equal to "1" splits one record into two
								// rows: the type in element 2 goes at itemNo and the one in
								// element 1 at itemNo + 1. Each row takes its amount row from its
								// own definition's element 3.
								objArray = ResourceStore.getDefinitionList( "TRADE" + typeArray[n] );
								tmpBuf1 = typeArray[n];
								if( tmpBuf1 == null ) {
									break;
								}
								if( !tmpBuf1.equals( "000" ) ) {
									// 2件に分けて出力する場合
									if( objArray[0].equals( "1" ) ) {
										int nextNo = itemNo +1;
										int amountRow = Integer.parseInt( ResourceStore.getDefinitionList( "TRADE" + objArray[1] )[3] );
										hashTable.put( "trade_date_" + (String.valueOf( nextNo ) ), tradeDateArray[n] );
										hashTable.put( "charge_means_" + (String.valueOf( nextNo ) ), objArray[1] );
										hashTable.put( "use_val_" + (String.valueOf( nextNo ) ), String.valueOf( amountArray1[amountRow][n] ) );
										amountRow = Integer.parseInt( ResourceStore.getDefinitionList( "TRADE" + objArray[2] )[3] );
										hashTable.put( "trade_date_" + (String.valueOf( itemNo ) ), tradeDateArray[n] );
										hashTable.put( "charge_means_" + (String.valueOf( itemNo ) ), objArray[2] );
										hashTable.put( "use_val_" + (String.valueOf( itemNo ) ), String.valueOf( amountArray1[amountRow][n] ) );
										itemNo = nextNo;
									}
									else {
										int amountRow = Integer.parseInt( ResourceStore.getDefinitionList( "TRADE" + typeArray[n] )[3] );
										hashTable.put( "trade_date_" + (String.valueOf( itemNo ) ), tradeDateArray[n] );
										hashTable.put( "charge_means_" + (String.valueOf( itemNo ) ), typeArray[n] );
										hashTable.put( "use_val_" + (String.valueOf( itemNo ) ), String.valueOf( amountArray1[amountRow][n] ) );
									}
									// data_cnt is rewritten after each record with itemNo before
									// the increment. Two single-row records write "0" and then
									// "1", so it ends as the last row's index.
									hashTable.put( "data_cnt", ( new Integer( itemNo ) ).toString() );
									itemNo++;
								}
							}
							//------------------------------------------------------------------------
							// ポイント数と失効日の情報を取得＆保持
							//------------------------------------------------------------------------
							if ( !"01".equals( FelicaCard.cardSubtypeCode ) ||
								!"01".equals( FelicaCard.cardKindCode ) ||
								( FelicaCard.issueDate == null || FelicaCard.validUntil == null ) ) {
								hashTable.put( "pointused", "0" );
								hashTable.put( "pointtatal", "0" );
							}
							else {
								hashTable.put( "pointused", "1" );
								// resolveDatePair yields the two point amounts, stored formatted
								// along with their sum. getMonthRange gives the two expiry months
								// from the issue date and now, each written as month-end text.
								int[] points = InputValidator.resolveDatePair(
									FelicaCard.issueDate,
									FelicaCard.validUntil,FelicaCard.recordTenValueA,
									FelicaCard.recordTenValueB
								);
								hashTable.put( "point1", InputValidator.formatAmount( String.valueOf( points[0] ) ) );
								hashTable.put( "point2", InputValidator.formatAmount( String.valueOf( points[1] ) ) );
								hashTable.put( "pointtatal", InputValidator.formatAmount( String.valueOf( points[0] + points[1] ) ) );
								CardDate[] expiryMonths = InputValidator.getMonthRange(
									new CardDate( FelicaCard.issueDate ),
									new CardDate( InputValidator.formatNow( 0 ) )
								);
								String tmpDate1 = expiryMonths[0].format( "yyyy年M月末日" );
								String tmpDate2 = expiryMonths[1].format( "yyyy年M月末日" );
								hashTable.put( "point1date", tmpDate1 );
								hashTable.put( "point2date", tmpDate2 );
							}
						}
						else {
							hashTable = null;
						}
						tradeData = hashTable;
						pageIndex = 0;
						// ----------------------------------------------------
						// 利用履歴選択画面を表示
						// ----------------------------------------------------
						while ( pageIndex != -1 ){
							CardScreen m = new CardScreen( "KMG300" );
							m.show();
							if (  exitRequested == true ) {
								break;
							}
							System.gc();
						}
					}
				}
			}
			// センター照会し、履歴情報の取得を行う
			if ( whichButton == 2 ) {
				// Each pass sends page_no = pageIndex through executeWithRetry with code "12110".
				int rc = 0;
				ScreenState state = new ScreenState();
				state.setLocked( true );
				state.count = 0;
				state.enabled = true;
				pageIndex = 0;
				int lastShownPage = -1;
				// 折り返し
				pageLoop:
				while ( pageIndex != -1 ){
					state.put( "page_no", String.valueOf( pageIndex ) );
					// トランザクション
					rc = WaonTransaction.executeWithRetry( "12110", state );
					// rc 0 shows the page. -1 stops the loop and goes back. -3 returns to
					// lastShownPage, which is still -1 if no page has succeeded, so that also
					// stops the loop. Any other rc leaves pageIndex unchanged and repeats the
					// request.
					switch ( rc ) {
						// 成功時
						case 0:
							// タイムライン表示用データを抽出
							tradeData = new Hashtable();
							// The saved response replaces the new table, so the screen reads the
							// transaction's data.
							tradeData = WaonTransaction.savedResponse;
							// lastShownPage records the last page that succeeded so that a -3 result can
							// return to it.
							lastShownPage = pageIndex;
							// ダイアログを表示
							CardScreen md = new CardScreen( "KMG310" );
							md.show();
							if ( exitRequested == true ) {
								// The labelled break is needed because a plain break would only
								// leave the switch.
								break pageLoop;
							}
							System.gc();
							break;
						// 操作キャンセルの場合
						case -1:
							pageIndex = -1;
							this.backScreen();
							break;
						// 直前に表示したページに戻す
						case -3:
							pageIndex = lastShownPage;
							break;
					}
				}
			}
			// チャージ画面へ
			if ( whichButton == 3 ) {
				previousScreenId = screenId;
				CardScreen m = new CardScreen("KMGX10");
				m.show();
			}
			// カード情報画面へ
			if ( whichButton == 4 ) {
				previousScreenId = screenId;
				CardScreen m = new CardScreen("KMGD00");
				m.show();
			}
			// ﾒﾆｭｰに戻るボタン
			if ( whichButton == 0 ) {
				this.backScreen();
			}
		}
		// ===========================================================================================
		// 利用履歴選択画面
		// ===========================================================================================
		if(  this.screenId == "KMG300" ) {
			// ﾒﾆｭｰへ
			if ( whichButton == 0 ) {
				pageIndex = -1;
				this.backScreen();
			}
			// スクロール
			if ( whichButton == 1 ) {
				// Only two local pages exist, so scrolling toggles between 0 and 1. Closing lets
				// the caller's loop rebuild the screen on the new page.
				if( pageIndex == 0 ) {
					pageIndex = 1;
				}
				else if( pageIndex == 1 ) {
					pageIndex = 0;
				}
				this.closeScreen();
			}
		}
		// ===========================================================================================
		// 利用履歴表示画面（センター側）
		// ===========================================================================================
		if(  this.screenId == "KMG310" ) {
			// ﾒﾆｭｰへ
			if ( whichButton == 0 ) {
				pageIndex = -1;
				this.backScreen();
			}
			// 次ページ
			if ( whichButton == 1 ) {
				if( !hasNextPage ) {
					// keep current page
				}
				else {
					// Closing hands control back to the request loop, which fetches the
					// incremented page.
					pageIndex++;
					closeScreen();
				}
			}
			// 前ページ
			if ( whichButton == 2 ) {
				if( pageIndex != 0 ) {
					// Previous is ignored on page 0. Otherwise the loop re-requests the lower
					// page.
					pageIndex--;
					closeScreen();
				}
			}
		}
		// ===========================================================================================
		// チャージ画面
		// ===========================================================================================
		if ( this.screenId  == "KMGX10" ) {
			// チャージボタン
			if ( whichButton == 1 ) {
				previousScreenId = screenId;
				// Both flags are reset before the touch screen. After it returns: on exit the
				// worker is stopped, if cancelled nothing happens, if scanResult is still null the
				// result screen opens, and otherwise its text is shown as a message.
				scanResult = null;
				cancelled = false;
				CardScreen touchScreen = new CardScreen( "KMGX11" );
				touchScreen.show();
				if( exitRequested == true ) {
					stopWorker();
				}
				else if( cancelled == true ) {
				}
				else {
					if( scanResult == null ) {
						CardScreen resultScreen = new CardScreen( "KMGX12" );
						resultScreen.show();
					}
					else {
						InputValidator.showMessage( scanResult );
					}
				}
			}
			if ( whichButton == 0 ) {
				// ﾒﾆｭｰに戻るボタン
				// 終了
				this.closeScreen();
			}
		}
		// ===========================================================================================
		// カードタッチ画面
		// ===========================================================================================
		if ( this.screenId  == "KMGX11" ) {
			// 画面を閉じて前画面に戻る処理
			if ( whichButton == 1 ) {
				// Both buttons stop the worker before closing, so cancelled is set and the charge
				// screen skips the result.
				stopWorker();
				closeScreen();
			}
			if ( whichButton == 0 ) {
				stopWorker();
				this.closeScreen();
			}
		}
		// ===========================================================================================
		// カードタッチ結果画面
		// ===========================================================================================
		if ( this.screenId  == "KMGX12" ) {
			// ﾒﾆｭｰに戻るボタン
			if ( whichButton == 0 ) {
				// リーダーモードの停止
				WaonCard.stopReaderMode();
				// タイマーをキャンセル
				this.timer.cancel();
				this.timer.purge();
				this.timer = null;
				this.backScreen();
			}
		}
		// ===========================================================================================
		// カード情報画面
		// ===========================================================================================
		if ( this.screenId == "KMGD00" ) {
			// ﾒﾆｭｰに戻るボタン
			if ( whichButton == 0 ) {
				// Button 0 is the only input here and returns to the previous screen.
				this.backScreen();
			}
		}
	}
}
