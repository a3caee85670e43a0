/*
 * Home-screen widget that shows a card balance on tap: update and tap broadcasts are handed to
 * WidgetService through a work queue. onHandleWork loads definition settings, then either shows
 * the blank layout or reads the card, fills the text with balance and points or with errorText,
 * rebinds the tap intents and schedules a RefreshTask that blanks it again after dispSeconds. The
 * static fields hold loaded settings and display state shared between calls; pendingRefresh holds
 * off new reads until the reset runs, and updating stops overlapping card reads.
 */
package waon.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.lifecycle.CenterClient;

import work.WorkDispatcher;
import work.WorkQueueService;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import com.felicanetworks.mfc.Felica;

import app.autocharge.FelicaServiceConnection;

import app.felica.InputValidator;
import app.felica.FelicaCard;
import app.felica.ResourceStore;

public class WidgetApp extends AppWidgetProvider {

	/**
	 * Definition value EMM_FILE_TYPE; "02" selects the two-line error text, and "02" or "03" make
	 * loadSettings read the unit and term settings.
	 */
	public static String emmFileType = "";
	public static int dlValueUnit = 0; 
	public static int dlPointUnit = 0;
	public static int successTermSeconds = 0;
	public static int failTermSeconds = 0;
	
	public static String errorText = "";
	
	/**
	 * Seconds the result stays on screen before RefreshTask blanks it; 0 schedules the reset at
	 * once.
	 */
	public static int dispSeconds = 0;
	public static int centerTapLimitSeconds = 0;

	/**
	 * Set by resolveDisplayState for display state 1 and cleared for 2; it picks the layout family
	 * in resetWidget, selectLayout and showErrorMessage.
	 */
	public static boolean hasNotice = false;
	/**
	 * True from the moment a result is shown until resetWidget runs; while set, onHandleWork
	 * ignores taps.
	 */
	public static boolean pendingRefresh = false;

	public static class WidgetService extends WorkQueueService {
		// 残高更新処理ロック用フラグ
		public final static AtomicBoolean updating = new AtomicBoolean(false);

		/**
		 * Replaced rather than edited by each layout step; only bindClickIntents and the
		 * settings-failure path push it to the screen.
		 */
		public RemoteViews views = null;
		public ComponentName widgetName = null;
		public AppWidgetManager appWidgetManager = null;
		
		public Context context = null;

		/** Blanks the widget again after WGT_IC_DISP_SEC. */
		public static final Timer refreshTimer = new Timer(true);

		@Override
		public void onHandleWork(Intent intent) {
			// Set first because loadSettings, resolveDisplayState, refreshDisplay and resetWidget
			// all read context, widgetName and appWidgetManager.
			context = this;
			widgetName = new ComponentName(this, WidgetApp.class);
			appWidgetManager = AppWidgetManager.getInstance(this);
			// FelicaCard.activate reads App.getFelica(); without the app running nothing has bound the SDK.
			if (App.felica == null) {
				// bindService returns before the connection is made, so this call does not wait
				// for it.
				bindService(new Intent(this, Felica.class), new FelicaServiceConnection(), BIND_AUTO_CREATE);
			}
			try {
				// A missing definition file or any failed read shows the error text and stops
				// before any card access.
				loadSettings();
			} catch (Exception ex) {
				showErrorMessage();
				// showErrorMessage only builds views; this push is what puts the error on screen.
				appWidgetManager.updateAppWidget(widgetName, views);
				return;
			}
			// onUpdate sends no action: the blank layout with its click bindings.
			if (intent.getAction() == null) {
				resetWidget(widgetName, appWidgetManager);
				return;
			}
			// A tap while the balance is still shown is not read twice.
			if (pendingRefresh) {
				return;
			}
			// The text and the image tap are read the same way: neither action is CENTER_ACCESS_TAP.
			if (resolveDisplayState(intent.getAction()) == 4) {
				showErrorMessage();
			} else {
				refreshDisplay();
			}
			// Set before the timer is scheduled so taps during the display window are dropped
			// until RefreshTask calls resetWidget.
			pendingRefresh = true;
			bindClickIntents(widgetName, appWidgetManager);
			// Example: dispSeconds 5 schedules the reset 5000 ms later; multiplying by a long
			// keeps large settings from overflowing int.
			refreshTimer.schedule(new RefreshTask(this), dispSeconds * 1000L);
		}

		/**
		 * Reads the card and builds the balance text into views without pushing it; the caller's
		 * bindClickIntents does the update.
		 */
		public final void refreshDisplay() {
			// The flag is claimed with compareAndSet, so an overlapping call returns at once
			// instead of reading the card twice; only the call that claimed it clears it.
			if (!updating.compareAndSet(false, true)) {
				return;
			}
			try {
				int statusCode = 0;
				
				try {
					// activate and verifyCard run in order and the first nonzero code is kept; the
					// field checks below run only when both returned 0.
					statusCode = FelicaCard.activate(context);
					if ((statusCode == 0)&&(statusCode = FelicaCard.verifyCard()) == 0) {
						// いずれかのコードが "1" で始まる場合はエラー扱い
						if (!InputValidator.isAccountReady()) statusCode = 1;
						else if (FelicaCard.cardStartCode != null && FelicaCard.cardStartCode.startsWith("1")) statusCode = 1;
						else if (FelicaCard.serialText != null && FelicaCard.serialText.startsWith("1")) statusCode = 1;
						else if (FelicaCard.memberId != null && FelicaCard.memberId.startsWith("1")) statusCode = 1;
						else if (FelicaCard.extraCode != null && FelicaCard.extraCode.startsWith("1")) statusCode = 1;
					}
				} catch (Exception ex) {
					statusCode = 1;
				} finally {
					// Released on every path, including after an exception.
					FelicaCard.release();
				}
				
				if (statusCode != 0) {
					this.showErrorMessage();
				} else {				
					// Example: pockets 120 and 30 give pointTotal 150, shown as P150; without both
					// dates the total stays 0 and P0 is shown.
					int pointTotal = 0;
					
					// The point total is added only for subtype "01" with kind "01" and both dates
					// present; otherwise "P0" is shown for subtype "01".
					if ("01".equals(FelicaCard.cardSubtypeCode)&&"01".equals(FelicaCard.cardKindCode)){
						if ((FelicaCard.issueDate != null)&&(FelicaCard.validUntil != null)) {
							int[] pockets = InputValidator.readPoints();
							pointTotal = pockets[0] + pockets[1];
						}
					}
					
					// Picks the layout from hasNotice and the subtype just read, discarding the
					// layout set in resolveDisplayState.
					this.selectLayout();
										
					StringBuffer buffer = new StringBuffer("");

					if ("01".equals(FelicaCard.cardSubtypeCode)){	
						int balance = FelicaCard.balance;
						
						// A yen-sign prefix with grouping, so a balance of 12345 prints as
						// ¥12,345.
						DecimalFormat df = new DecimalFormat("¥###,###");
						buffer.append(df.format(balance));

						buffer.append("\n\n");
						buffer.append("P");
						// Uses the default locale's grouping, so 1500 may print as 1,500 depending
						// on locale.
						buffer.append(NumberFormat.getNumberInstance().format(pointTotal));
					} else {
						int balance = FelicaCard.balance;
						DecimalFormat df = new DecimalFormat("¥###,###");
						buffer.append(df.format(balance));
					}

					views.setTextViewText(R.id.widgetTextView, buffer.toString());
				}
			} finally {
				// Cleared in finally so an exception while building the text cannot lock out later
				// refreshes.
				updating.set(false);
			}
		}
		
		/**
		 * hasNotice chooses between the two layout families and subtype "01" chooses within each;
		 * showErrorMessage uses the same four layouts keyed on the file type instead.
		 */
		public final void selectLayout() {
			
			if (hasNotice) {
				if ("01".equals(FelicaCard.cardSubtypeCode)) {
					views = new RemoteViews(getPackageName(),R.layout.widget_hoshi_kara_1_layout);
				} else {
					views = new RemoteViews(getPackageName(),R.layout.widget_hoshi_kara_2_layout);
				}
			} else {
				if ("01".equals(FelicaCard.cardSubtypeCode)) {
					views = new RemoteViews(getPackageName(), R.layout.widget_kara_1_layout);
				} else {
					views = new RemoteViews(getPackageName(), R.layout.widget_kara_2_layout);
				}
			}
		}
		
		/**
		 * Both taps are broadcasts back to WidgetApp; they share request code 0, and their
		 * different actions keep the two PendingIntents apart. FLAG_UPDATE_CURRENT refreshes an
		 * existing match and FLAG_IMMUTABLE keeps the intent from being altered by the sender's
		 * users.
		 */
		public final void bindClickIntents(
				ComponentName widgetName, AppWidgetManager appWidgetManager)
		{
			Intent widgetTextClickIntent = new Intent(this.context, WidgetApp.class);
			widgetTextClickIntent.setAction("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK");
			PendingIntent pendingTextClick =
				PendingIntent.getBroadcast(
					this.context, 0, widgetTextClickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

			Intent widgetImageClickIntent = new Intent(this.context, WidgetApp.class);
			widgetImageClickIntent.setAction("waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK");
			PendingIntent pendingImageClick =
				PendingIntent.getBroadcast(
					this.context, 0, widgetImageClickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

			views.setOnClickPendingIntent(R.id.widgetTextView, pendingTextClick);
			views.setOnClickPendingIntent(R.id.widgetImageView, pendingImageClick);
			
			// onHandleWork reaches this push on each path that shows a result or the blank layout.
			appWidgetManager.updateAppWidget(widgetName, views);
		}
		
		/**
		 * Builds views only; the caller pushes it. Example: errorText "E" with type "02" gives
		 * "E", ten spaces, a blank line, "E" and ten spaces; other types give one "E" with ten
		 * spaces.
		 */
		public final void showErrorMessage() {
			if (hasNotice) {
				if ("02".equals(emmFileType)) {
					views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_1_layout);
				} else {
					views = new RemoteViews(getPackageName(), R.layout.widget_hoshi_kara_2_layout);
				}
			} else {
				if ("02".equals(emmFileType)) {
					views = new RemoteViews(getPackageName(), R.layout.widget_kara_1_layout);
				} else {
					views = new RemoteViews(getPackageName(), R.layout.widget_kara_2_layout);
				}
			}

			StringBuffer buffer = new StringBuffer("");
			if ("02".equals(emmFileType)) {
				buffer.append(errorText);
				buffer.append("          \n\n");
				buffer.append(errorText);
				buffer.append("          ");
			} else {
				buffer.append(errorText);
				buffer.append("          ");
			}
			views.setTextViewText(R.id.widgetTextView, buffer.toString());
		}

		/**
		 * Returns 1 or 2 and installs the matching layout, or returns 4 for any other outcome,
		 * including card errors, exceptions and a checkNotice result of 3. The card is released
		 * before returning, so refreshDisplay activates it again.
		 */
		public final int resolveDisplayState(String requestAction) {
			int displayState = 4;
			CenterClient accessChecker = new CenterClient();
			accessChecker.data = null;
			Context serviceContext = null;

			// A normal tap maps notice flag "1" to code 1 and anything else to 2, then CenterClient may
			// override the code; a CENTER_ACCESS_TAP only consults CenterClient when the flag is not "1".
			if ("CENTER_ACCESS_TAP".equals(requestAction)==false) {
				serviceContext = this.context;
				accessChecker.data = serviceContext;
				try {
					if ((displayState = FelicaCard.activate(serviceContext)) == 0
							&&(displayState = FelicaCard.checkCardAccess()) == 0) {
						String noticeFlag =
								ResourceStore.getWorkAreaText((Context) accessChecker.data, "CNT_WAON_NOTICE_FLG");
						if ("1".equals(noticeFlag)) displayState = 1;
						else displayState = 2;

						// CenterClient is consulted only when no recent failure is recorded and
						// the last success is old; its result replaces the flag-based code.
						if (accessChecker.failedRecently()==false
								&&accessChecker.successIsOld()) {
							displayState = accessChecker.checkNotice();
							// Code 3 stores the current time under CNT_ACCSESS_FAIL_DATE; the
							// method then returns 4 for it.
							if (displayState == 3) {
								ResourceStore.writeWorkArea(serviceContext, "CNT_ACCSESS_FAIL_DATE",
										InputValidator.formatNow(1));
							}
						}
					} else displayState = 4;
				} catch (Exception ex) {
					displayState = 4;
					// アクセス失敗日時を記録
					try {
						ResourceStore.writeWorkArea(serviceContext, "CNT_ACCSESS_FAIL_DATE",
								InputValidator.formatNow(1));
					} catch (Exception ignored) {
					}
				} finally {
					FelicaCard.release();
				}
			} else {
				serviceContext = this.context;
				accessChecker.data = serviceContext;
				try {
					if ((displayState = FelicaCard.activate(serviceContext)) == 0
							&&(displayState = FelicaCard.checkCardAccess()) == 0) {
						String noticeFlag =
								ResourceStore.getWorkAreaText((Context) accessChecker.data, "CNT_WAON_NOTICE_FLG");
						// Flag "1" gives 4 on this path, so the caller falls back to the error
						// text.
						if ("1".equals(noticeFlag) == false) {
							displayState = accessChecker.checkNotice();
						} else displayState = 4;
					} else displayState = 4;
				} catch (Exception ex) {
					displayState = 4;
				} finally {
					FelicaCard.release();
				}
			}

			// Only codes 1 and 2 change hasNotice; any other code leaves it as an earlier call set
			// it.
			if (displayState == 1) {
				hasNotice = true;
				views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_hoshi_layout);
			} else if (displayState == 2) {
				hasNotice = false;
				views = new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_layout);
			} else {
				return 4;
			}

			return displayState;
		}

		/**
		 * Throws when the definition file is absent so onHandleWork shows the error; the first
		 * three values are read for every file type, the rest only for "02" and "03", so other
		 * types keep whatever the static fields already held.
		 */
		public final void loadSettings() throws Exception {
			File definitionFile =
					context.getFileStreamPath(ResourceStore.fileNameOf(0));
			if (definitionFile == null || definitionFile.exists()==false )
				throw new Exception();

			emmFileType = ResourceStore.getDefinition(this.context, "EMM_FILE_TYPE");
			errorText = ResourceStore.getDefinition(this.context, "WGT_IC_ERROR");
			dispSeconds = ResourceStore.getDefinitionInt(this.context, "WGT_IC_DISP_SEC");

			if ("02".equals(emmFileType) || "03".equals(emmFileType)) {

				dlValueUnit = ResourceStore.getDefinitionInt(this.context, "DL_ENABLE_VALUE_UNIT");
				dlPointUnit = ResourceStore.getDefinitionInt(this.context, "DL_ENABLE_POINT_UNIT");

				successTermSeconds = ResourceStore.getDefinitionInt(this.context, "WGT_SCHED_TERM_SEC_SCCSESS");
				failTermSeconds = ResourceStore.getDefinitionInt(this.context, "WGT_SCHED_TERM_SEC_FAIL");
				centerTapLimitSeconds =
						ResourceStore.getDefinitionInt(this.context, "WGT_CENTER_NOTICE_TAP_LIMIT_SECONDS");
			}

		}

		/**
		 * Blank state: the layout family follows hasNotice, the text is emptied and pendingRefresh
		 * is cleared so the next tap reads the card again; called for action-less intents and from
		 * RefreshTask.
		 */
		public final void resetWidget(
				ComponentName widgetName, AppWidgetManager appWidgetManager)
		{
			if (hasNotice) {
				views =
						new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_hoshi_layout);
			} else {
				views =
						new RemoteViews(getPackageName(), R.layout.widget_kanji_zandaka_layout);
			}
			views.setTextViewText(R.id.widgetTextView, "");

			pendingRefresh = false;
			
			bindClickIntents(widgetName, appWidgetManager);
		}

		/**
		 * Enqueues the intent for WidgetService under job id 1000; both callers in this class pass
		 * the same id, so all widget work shares one queue.
		 */
		public static void startWidgetWork(
				Context context, Intent intent)
		{
			ComponentName componentName =
					new ComponentName(context, WidgetService.class);
			synchronized (lock) {
				WorkDispatcher dispatcher = WorkQueueService.getWorkDispatcher(context, componentName, true, 1000);
				dispatcher.checkJobId(1000);
				dispatcher.enqueue(intent);
			}
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);

		if ("waon.app.WidgetApp.ACTION_TEXTVIEW_CLICK".equals(intent.getAction())||
			"waon.app.WidgetApp.ACTION_IMAGEVIEW_CLICK".equals(intent.getAction()))
		{
			WidgetService.startWidgetWork(context, intent);
		}
	}

	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intent workIntent = new Intent(context, WidgetService.class);
		WidgetService.startWidgetWork(context, workIntent);
	}

}
