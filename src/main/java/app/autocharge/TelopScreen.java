/*
 * Builds and drives a banner screen that reads the card balance and points, scrolls a line of
 * campaign titles and opens another screen for the chosen action. The constructor loads frame and
 * digit bitmaps into static fields, then schedules view building both on the posted queue and on a
 * new thread. runLoop repeats: it refreshes balanceAndPoints, queues a view rebuild on the UI
 * thread, posts a ClickListenerBinder, blocks in waitForUpdate until this object is notified, then
 * dispatchPhase acts on key. Bitmaps, the current instance and mode are static, so a new instance
 * replaces what an earlier one loaded. setCampaigns lets any thread hand titles to updateTelop by
 * posting it.
 */
package app.autocharge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.felica.BaseScreen;
import app.felica.InputValidator;
import app.felica.FelicaCard;
import app.felica.ResourceStore;
import app.felica.MessageDialog;
import app.felica.ActionInfo;
import app.felica.WaonTransaction;

import waon.app.App;

/**
 * The telop (scrolling banner) screen.
 * Holds the frame and digit bitmaps and runs the screen loop.
 */
public final class TelopScreen {
	public static Bitmap imgFrame, imgReference, imgName;
	/**
	 * Fourteen slots indexed as drawDigits maps characters: 0 to 9 for digits, 10 comma, 11
	 * backslash, 12 P, 13 minus.
	 */
	public static Bitmap[] digitBitmaps;		// 数字画像用
	public static TelopScreen instance;
	/**
	 * Set to 0 by the constructor and to 1 each time runLoop has queued the view rebuild.
	 */
	public static int mode;
	public static String centerPoints;
	/**
	 * Raw list holding the six frame bitmaps in frameKeys order, cast back to Bitmap when
	 * recycled.
	 */
	public static ArrayList frameBitmaps;
	public static final int[][] buttonGrid = {{1, 2, 3}, {5, 4, 0}};
	public static final String[] frameKeys = {"KDFTC1", "KDFTLB", "KDFTDB", "KDFTJ6", "KDFTMC", "KDFTKC"};
	public static final String[] extraDigitKeys = {"KDFE12", "KDFE13"};
	public static final RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	public static final RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	public static final RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	public LinearLayout telopLayout;
	public ImageView[][] tileViews;
	public FrameLayout frameContainer;
	public LinearLayout pointsRow;
	public LinearLayout balanceRow;
	public LinearLayout centerPointsRow;
	public ImageView topIcon;
	public ImageView midIcon;
	public ImageView lowIcon;
	public ImageView leftIcon;
	public ImageView rightIcon;
	public MarqueeTextView telopText;
	public TextView label;
	public AnimationDrawable animation = null;
	public final LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	public final LinearLayout.LayoutParams matchWidthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	public final LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	/**
	 * Action code read by dispatchPhase once waitForUpdate returns; 1 to 5, 7 and 8 open
	 * something, any other value only runs the lock check.
	 */
	public int key = 0;
	/**
	 * Index 0 holds the balance, index 1 the points, both refreshed at the start of every runLoop
	 * pass.
	 */
	public final int[] balanceAndPoints = {0, 0};
	public final BannerClickHandler clickHandler = new BannerClickHandler(0, this);
	public final Context context = App.instance;

	public TelopScreen() {
		// Kinds other than 02 and 03 call launchDefault, but construction continues either way.
		if(("02".equals(InputValidator.kind)) || ("03".equals(InputValidator.kind))) {
		} else {
			InputValidator.launchDefault();
		}
		MessageDialog.lastAreaId = "";
		instance = this;
		mode = 0;
		frameBitmaps = new ArrayList<>();
		digitBitmaps = new Bitmap[14];
		// loadBitmaps acts only on 5 and 6, so this loads frames then digits; 4 and 1 match no
		// case.
		final int[] arrayOfKeys = {5, 4, 1, 6};
		final int i = arrayOfKeys.length;
		for(int j=0; j<i; j++) {
			loadBitmaps(arrayOfKeys[j]);
		}
		BaseScreen.post(new ViewBuildTask(this, 0));
		new Thread(new ViewBuildTask(this, 2)).start();
	}

	/**
	 * Recycles only bitmaps not already recycled, so calling it twice for the same group does no
	 * harm.
	 */
	public static void recycleBitmaps(int origin) {
		switch(origin) {
			case 5:
				// フレーム画像を解放
				int i = frameBitmaps.size();
				for(int j=0; j<i; j++) {
					if(!((Bitmap)frameBitmaps.get(j)).isRecycled()) {
						((Bitmap)frameBitmaps.get(j)).recycle();
					}
				}
				// 背景,スクリーン,オーバーレイ画像を解放
				if((imgFrame != null) && (!imgFrame.isRecycled())) {
					imgFrame.recycle();
				}
				if((imgReference != null) && (!imgReference.isRecycled())) {
					imgReference.recycle();
				}
				if((imgName != null) && (!imgName.isRecycled())) {
					imgName.recycle();
				}
				break;
			case 6:
				// 数字画像を解放
				for(int k=0; k<digitBitmaps.length; k++) {
					if((digitBitmaps[k] != null) && (!digitBitmaps[k].isRecycled())) {
						digitBitmaps[k].recycle();
					}
				}
				break;
		}
	}

	/**
	 * 画面を更新し、入力を待ってから次の処理へ進む。
	 */
	public final synchronized void runLoop() {
		// The method is synchronized so that wait() in waitForUpdate holds this monitor; without
		// it wait throws IllegalMonitorStateException. The loop ends only by an exception, such as
		// RetrySignalException or InterruptedFlowException from waitForUpdate.
		for ( ; ; ) {
			MessageDialog.lastAreaId = "";
			BaseScreen.exitRequested = false;
			try {
				balanceAndPoints[0] = FelicaCard.balance;
				// Points are read only for kind 02; other kinds keep the previous value, which
				// starts at 0.
				if("02".equals(InputValidator.kind)) {
					if(InputValidator.isCardLinked()) {
						int[] flags = InputValidator.readPoints();
						// The points shown are the sum of the first two values readPoints returns.
						balanceAndPoints[1] = flags[0] + flags[1];
					} else {
						balanceAndPoints[1] = 0;
					}
				}
			} catch(Exception ex) {
				// Any failure while reading zeroes both values rather than leaving stale ones.
				balanceAndPoints[0] = 0;
				balanceAndPoints[1] = 0;
			}
			((Activity)context).runOnUiThread(new ViewBuildTask(this, 1));
			mode = 1;
			BaseScreen.post(new ClickListenerBinder(this, true));
			// The rebuild and listener tasks are queued before blocking, so the screen is
			// refreshed while this thread waits.
			waitForUpdate();
			dispatchPhase();
		}
	}

	public final void loadBitmaps(int origin) {
		Context ctx = this.context;
		switch(origin) {
			case 5:
				// Old bitmaps are recycled before the new ones are assigned.
				recycleBitmaps(5);
				for(int i=0; i<6; i++) {
					frameBitmaps.add(i, ResourceStore.loadBitmap(ctx, frameKeys[i]));
				}
				imgFrame = ResourceStore.loadBitmap(ctx, "KDFT00");
				imgReference = ResourceStore.loadBitmap(ctx, "KDFT03");
				imgName = ResourceStore.loadBitmap(ctx, "KDFT02");
				break;
			case 6:
				recycleBitmaps(6);
				for(int i=0; i<14; i++) {
					// The suffix is the index in uppercase hex, so index 12 gives "C" and key
					// KDFE6C.
					digitBitmaps[i] = ResourceStore.loadBitmap(ctx, "KDFE6" + Integer.toString(i, 16).toUpperCase());
				}
				break;
		}
	}

	public final void dispatchPhase() {
		// Key 5 skips the first lock check; a result of 8001 returns with nothing opened.
		if(key != 5) {
			int checkResult = FelicaCard.checkCardLocked(true);
			if(checkResult == 8001) {
				return;
			}
		}
		switch(key) {
			case 1:
				androidx.lifecycle.AppHelpers.openAutoChargeScreen("START");
				break;
			case 2:
				androidx.lifecycle.AppHelpers.openWaonScreen("START");
				break;
			case 3:
				if("03".equals(InputValidator.kind)) {
					// This branch returns early, so the closing checkCardLocked call is skipped
					// for kind 03.
					String url = ResourceStore.getDefinition(App.instance, "JAL_MOBILE_SITE_URL");
					InputValidator.openUrl(url);
					return;
				} else if("02".equals(InputValidator.kind)) {
					new PointScreen("START").show();
				} else {
					InputValidator.launchDefault();
				}
				break;
			case 4:
				new CardScreen("KMGZ12").show();
				break;
			case 5:
				new CardScreen("START").show();
				break;
			case 7:
				MessageDialog.lastAreaId = "KDFBZ4";
				androidx.lifecycle.AppHelpers.openWaonScreen("KMG410");
				break;
			case 8:
				androidx.lifecycle.AppHelpers.openWaonScreen("KMGX00");
				break;
		}
		FelicaCard.checkCardLocked(true);
	}

	/**
	 * Characters outside digits, comma, backslash, P and minus are dropped; "1,200P" yields images
	 * 1, 10, 2, 0, 0, 12. Needs imgReference and digitBitmaps loaded first.
	 */
	public final void drawDigits(LinearLayout row, String digits) {
		int i;
		row.removeAllViews();
		int length = digits.length();
		for(i=0; i<length; i++) {
			char ch = digits.charAt(i);
			int img = -1;
			if((ch >= 48) && (ch <= 57)) {
				// 数字
				img = ch - 48;
			} else if(ch == 44) {
				// ,
				img = 10;
			} else if(ch == 92) {
				// バックスラッシュ
				img = 11;
			} else if(ch == 80) {
				// P
				img = 12;
			} else if(ch == 45) {
				// -
				img = 13;
			}

			if(img != -1) {
				ImageView  iview = new ImageView(context);
				iview.setImageBitmap(digitBitmaps[img]);
				iview.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int h;
				if("03".equals(InputValidator.kind)) {
					// Height scales imgReference to screen width with integer division first:
					// width 1080, reference 720x240 gives 360, times 0.3 gives 108.
					h = (int)(((BaseScreen.screenWidth * imgReference.getHeight()) / imgReference.getWidth()) * 0.45);
				} else {
					h = (int)(((BaseScreen.screenWidth * imgReference.getHeight()) / imgReference.getWidth()) * 0.3);
				}
				// Width keeps the digit's aspect ratio: a 40x60 digit at height 108 becomes 72
				// wide.
				int w = (h * digitBitmaps[img].getWidth()) / digitBitmaps[img].getHeight();
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
				row.addView(iview, lp);
			}
		}
	}

	/** Hands a fetched campaign list to the telop, which is updated on the main thread. */
	public final void setCampaigns(ArrayList<ActionInfo> campaigns) {
		BaseScreen.post(() -> updateTelop(campaigns));
	}

	public final void updateTelop(ArrayList<ActionInfo> campaigns) {
		String text;
		String separator;
		DateFormat formatter;

		String s = ResourceStore.getDefinition(App.instance, "CAMPAIGN_TELOP_SPACE");
		// A definition that is only whitespace falls back to six spaces.
		if((s != null) && (!"".equals(s.trim()))) {
			separator = s.trim();
		} else {
			separator = "      ";
		}
		int speed = ResourceStore.getDefinitionInt(App.instance, "CAMPAIGN_TELOP_SPEED");
		int countLimit = ResourceStore.getDefinitionInt(App.instance, "CAMPAIGN_TELOP_COUNT_LIMIT");
		int charLimit = ResourceStore.getDefinitionInt(App.instance, "CAMPAIGN_TELOP_CHAR_LIMIT");
		String overMark = ResourceStore.getDefinition(App.instance, "CAMPAIGN_TELOP_OVER_MARK");

		try {
			String pattern;
			// The feed version chooses the date pattern; any other version leaves it null.
			if("1.0".equals(WaonTransaction.itemVersion)) {
				pattern = "yyyy-MM-dd'T'HH:mm:ss";
			} else if("2.0".equals(WaonTransaction.itemVersion)) {
				pattern = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
			} else {
				pattern = null;
			}
			// A null pattern makes SimpleDateFormat throw NullPointerException, which lands in the
			// catch and blanks the telop.
			formatter = new SimpleDateFormat(pattern, Locale.US);
			text = "";
			for(ActionInfo info: campaigns) {
				// Stops once the list position reaches countLimit, so a limit of 3 keeps items 0
				// to 2.
				if(campaigns.indexOf(info) == countLimit) {
					break;
				}
				// 日付が解析できない場合はテロップを表示しない
				formatter.parse(info.date);
				String msg = info.title;
				// With charLimit 10, a 15-character title keeps its first 10 characters plus
				// overMark.
				if(msg.length() > charLimit) {
					msg = msg.substring(0, charLimit);
					msg = msg + overMark;
				}
				text = text + msg + separator;
			}
			// Drops the trailing separator; an empty list leaves text empty, lastIndexOf returns
			// -1 and substring throws, disabling the telop.
			text = text.substring(0, text.lastIndexOf(separator));
		} catch(Exception ex) {
			telopText.setText("");
			telopText.setEnabled(false);
			return;
		}
		telopText.setText(text);
		telopText.setSpeedRate(speed);
		telopText.setMinWidth(telopLayout.getWidth());
		telopText.startScrolling();
		// A single empty title gives empty text here, so the telop is disabled though scrolling
		// started.
		telopText.setEnabled(text.length() != 0);
	}

	/**
	 * Must be called while holding this object's monitor, as runLoop does; it returns only after
	 * another thread notifies this object.
	 */
	public final void waitForUpdate() {
		boolean isBusy = FelicaCard.activeUsers > 0;
		try {
			if(isBusy) {
				// The card is released before blocking and an activation error is shown after
				// waking.
				FelicaCard.release();
				wait();
				FelicaCard.showActivationError(App.instance);
			} else {
				wait();
			}
			if(App.paused) {
				App.paused = false;
				// A pause during stage 2 advances the stage to 3 and clears reserve3Value.
				if(2 == WaonTransaction.authStage) {
					WaonTransaction.authStage = 3;
					WaonTransaction.reserve3Value = null;
				}
				if(!FelicaCard.isSameCard(this)) {
					String bar = ResourceStore.getLabel("MSG_KMMZ3P");
					new MessageDialog(17, bar).show();
					App.authCode = null;
					// Thrown unchecked, so it leaves runLoop after the dialog is shown and
					// authCode is cleared.
					throw new RetrySignalException();
				}
			}
		} catch(InterruptedException ex) {
			throw new InterruptedFlowException();
		}
	}

	static {
		// The shared layout params get their alignment rule once when the class loads.
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	}
}
