/*
 * Builds and fills the TelopScreen's views, with k picking the step. Step 0 builds the view tree
 * and stores its parts in the screen's fields: the header image, a frame with balance and points
 * rows, two rows of tile ImageViews sized from TelopScreen.buttonGrid, a red notice with an
 * underlined link, and a scrolling ticker. Step 1 needs those fields, so it must run after step 0.
 * It hides the keyboard, fills the tiles with frame images or a looping animation, draws the
 * digits and puts the layout on App.rootLayout. Any other k loads campaign feed items and, when
 * they load, posts a UiTask that hands them to the screen's updateTelop.
 */
package app.autocharge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.felica.BaseScreen;
import app.felica.InputValidator;
import app.felica.ResourceStore;
import app.felica.WaonTransaction;
import html.HtmlUtils;

import waon.app.App;

public final class ViewBuildTask implements Runnable {
	public final int k;
	public final TelopScreen o;

	public ViewBuildTask(final TelopScreen o, final int k) {
		super();
		this.k = k;
		this.o = o;
	}

	@Override
	public final void run() {
		final TelopScreen o = this.o;
		switch(this.k) {
		case 0:
			if (true) {
				// Each height scales an image to the full screen width and keeps its ratio. A 1080
				// px screen and a 540 by 120 image give 1080 * 120 / 540 = 240.
				final int headerHeight = BaseScreen.screenWidth * TelopScreen.imgFrame.getHeight() / TelopScreen.imgFrame.getWidth();
				final int panelHeight = BaseScreen.screenWidth * TelopScreen.imgReference.getHeight() / TelopScreen.imgReference.getWidth();
				final int telopBandHeight = BaseScreen.screenWidth * TelopScreen.imgName.getHeight() / TelopScreen.imgName.getWidth();

				final LinearLayout.LayoutParams lp0_wrap = o.wrapParams;
				final LinearLayout.LayoutParams lp_matchWidth = o.matchWidthParams;

				final LinearLayout ll0 = new LinearLayout(o.context);
				o.telopLayout = ll0;
				ll0.setOrientation(LinearLayout.VERTICAL);
				ll0.setBackgroundColor(Color.rgb(124, 206, 245));

				final LinearLayout ll0_2 = new LinearLayout(o.context);
				ll0_2.setOrientation(LinearLayout.VERTICAL);

				final LinearLayout upperLayout = new LinearLayout(o.context); // 上段
				upperLayout.setOrientation(LinearLayout.HORIZONTAL);
				final LinearLayout lowerLayout = new LinearLayout(o.context); // 下段
				lowerLayout.setOrientation(LinearLayout.HORIZONTAL);

				// Both tile rows take their width from buttonGrid[0], so the grid is treated as
				// two rows of equal length.
				o.tileViews = new ImageView[2][TelopScreen.buttonGrid[0].length];

				for (int i=0; i<2; i++) {
					for (int j=0; j<TelopScreen.buttonGrid[0].length; j++) {
						o.tileViews[i][j] = new ImageView(o.context);
						// The tile's tag is its autoboxed grid value. BannerClickHandler casts the
						// tag back to Integer and uses it as the screen's key when the tile is
						// tapped.
						o.tileViews[i][j].setTag(TelopScreen.buttonGrid[i][j]);
						o.tileViews[i][j].setFocusable(false);
					}
				}

				int rowPadding;

				// rowPadding is a share of the panel height: 27.5% when kind is "03" and 2.5%
				// otherwise. A panel height of 400 gives 110 or 10.
				if ("03".equals(InputValidator.kind)) {
					rowPadding = (int)(panelHeight * 0.275D);
				} else {
					rowPadding = (int)(panelHeight * 0.025000000000000022D);
				}

				//表示先１ヶところの枠
				o.frameContainer = new FrameLayout(o.context);

				o.balanceRow = new LinearLayout(o.context);
				o.balanceRow.setOrientation(LinearLayout.HORIZONTAL);

				o.centerPointsRow = new LinearLayout(o.context);
				o.centerPointsRow.setOrientation(LinearLayout.HORIZONTAL);

				o.pointsRow = new LinearLayout(o.context);
				o.pointsRow.setOrientation(LinearLayout.HORIZONTAL);

				o.topIcon = new ImageView(o.context);
				o.midIcon = new ImageView(o.context);
				o.lowIcon = new ImageView(o.context);

				o.frameContainer.addView(o.topIcon, new FrameLayout.LayoutParams(BaseScreen.screenWidth, panelHeight, Gravity.TOP|Gravity.LEFT));
				o.frameContainer.addView(o.balanceRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT));
				// When kind is "02", the frame holds three digit rows: balance top right, center
				// points beside midIcon, and points at the bottom, with both outer rows padded top
				// and bottom. Otherwise only the balance and bottom rows exist, padded on the top
				// and bottom respectively.
				if ("02".equals(InputValidator.kind)) {
					o.frameContainer.addView(o.midIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER|Gravity.LEFT));
					o.frameContainer.addView(o.centerPointsRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER|Gravity.RIGHT));

					o.balanceRow.setPadding(0, rowPadding, 5, rowPadding);
					o.centerPointsRow.setPadding(0, 0, 5, 0);
					o.pointsRow.setPadding(0, rowPadding, 5, rowPadding);
				} else {
					o.balanceRow.setPadding(0, rowPadding, 5, 0);
					o.pointsRow.setPadding(0, 0, 5, rowPadding);
				}
				o.frameContainer.addView(o.lowIcon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.LEFT));
				o.frameContainer.addView(o.pointsRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.RIGHT));

				final LinearLayout ll2_1 = new LinearLayout(o.context);
				ll2_1.setOrientation(LinearLayout.VERTICAL);
				// Ids 100 and 101 are what rlp2's BELOW and ABOVE rules refer to. They place the
				// tile area between the upper block and the lower block, so changing either id
				// breaks that placement.
				ll2_1.setId(100);

				o.leftIcon = new ImageView(o.context);
				ll2_1.addView(o.leftIcon, new LinearLayout.LayoutParams(BaseScreen.screenWidth, headerHeight));
				ll2_1.addView(o.frameContainer, lp_matchWidth);

				final MarqueeTextView tickerView = new MarqueeTextView(o.context, null, android.R.attr.textViewStyle);
				o.telopText = tickerView;
				tickerView.setTextColor(Color.YELLOW);
				// Tags 8 here and 7 on the link become BannerClickHandler's key when the ticker or
				// the link is tapped.
				o.telopText.setTag(8);
				o.telopText.setFocusable(false);

				final ViewGroup ll2_1_2 = new FrameLayout(o.context);
				o.rightIcon = new ImageView(o.context);
				ll2_1_2.addView(o.rightIcon, new FrameLayout.LayoutParams(BaseScreen.screenWidth, telopBandHeight, Gravity.TOP|Gravity.LEFT));
				ll2_1_2.addView(o.telopText, new FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

				final LinearLayout ll2_2 = new LinearLayout(o.context);
				ll2_2.setOrientation(LinearLayout.HORIZONTAL);
				ll2_2.setPadding(0, 0, 0, 5);
				ll2_2.setGravity(Gravity.CENTER);

				//単に知らせる文字（赤色）
				final TextView tv3_1 = new TextView(o.context);
				tv3_1.setText("機種変更をお考えの方は");
				tv3_1.setTextColor(Color.RED);
				tv3_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				ll2_2.addView(tv3_1, lp0_wrap);

				//下線付きのリンク
				final TextView tv3_2 = new TextView(o.context);
				o.label = tv3_2;
				final String txt = "<u>こちら</u>";
				// From API 24 on, the link text goes through HtmlUtils.toSpanned; older systems
				// use the single-argument Html.fromHtml.
				if (Build.VERSION.SDK_INT >= 24) {
					tv3_2.setText(HtmlUtils.toSpanned(txt));
				} else {
					tv3_2.setText(Html.fromHtml(txt));
				}
				tv3_2.setTextColor(Color.RED);
				tv3_2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				tv3_2.setClickable(true);
				tv3_2.setTag(7);
				tv3_2.setFocusable(false);
				ll2_2.addView(tv3_2, lp0_wrap);

				final LinearLayout ll2_2_2 = new LinearLayout(o.context);
				ll2_2_2.setId(101);
				ll2_2_2.setOrientation(LinearLayout.VERTICAL);
				ll2_2_2.addView(ll2_2, lp_matchWidth);
				ll2_2_2.addView(ll2_1_2);

				final ViewGroup ll2 = new RelativeLayout(o.context);
				ll2.addView(ll2_1, TelopScreen.topParams);
				ll2.addView(ll2_2_2, TelopScreen.bottomParams);

				final ViewGroup rl2 = new RelativeLayout(o.context);
				final RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				rlp2.addRule(RelativeLayout.BELOW, 100);
				rlp2.addRule(RelativeLayout.ABOVE, 101);
				ll2.addView(rl2, rlp2);
				rl2.addView(ll0_2, TelopScreen.centerParams);

				ll0.addView(ll2, o.fillParams);

				final Bitmap frame = (Bitmap) TelopScreen.frameBitmaps.get(0);
				int l0 = frame.getWidth();
				int l1 = frame.getHeight();
				// Sets the cell width c. By default it is the screen width split over the columns,
				// and layoutType 1, 2 or 3 narrows it. For example, 1080 px and 4 columns give
				// 270. With layoutType 1 the same values give 1080 / 6 - 10 = 170.
				int c = BaseScreen.screenWidth / TelopScreen.buttonGrid[0].length;

				switch (BaseScreen.layoutType) {
				case 1:
					c = BaseScreen.screenWidth / (TelopScreen.buttonGrid[0].length + 2);
					c -= 10;
					break;
				case 2:
					c = BaseScreen.screenWidth / (TelopScreen.buttonGrid[0].length + 3);
					c = c - 10;
					break;
				case 3:
					c = BaseScreen.screenWidth / (TelopScreen.buttonGrid[0].length + 1);
					c = c - 30;
					break;
				}
				// The cell height scales the first frame bitmap to width c. A 200 by 250 frame and
				// c = 170 give 170 * 250 / 200 = 212.
				l1 = c * l1 / l0;

				// 各セルのサイズ
				final LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(c, l1);

				// まず画像の枠を貼る
				for (int i0=0; i0<2; i0++) {
					// All cells share one LayoutParams. Row 0 tiles go into upperLayout and row 1
					// tiles into lowerLayout.
					for (int i = 0; i < TelopScreen.buttonGrid[i0].length; i++) {
						if (i0 == 0) {
							upperLayout.addView(o.tileViews[i0][i], llp);
						}
						if (i0 == 1) {
							lowerLayout.addView(o.tileViews[i0][i], llp);
						}
					}
				}

				ll0_2.addView(upperLayout, lp_matchWidth);
				upperLayout.setGravity(Gravity.CENTER);
				ll0_2.addView(lowerLayout, lp_matchWidth);
				lowerLayout.setGravity(Gravity.CENTER);
			}
			break;
		case 1:
			if (true) {
				// o.context must be an Activity, or this cast throws.
				final Activity activity = (Activity)o.context;
				activity.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | // 画面をパンする
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // ソフトキーボードを常に非表示にする

				// The root is cleared first, so once telopLayout is added at the end it is the
				// only view shown.
				App.rootLayout.removeAllViews();

				final int[][] slotOrder = TelopScreen.buttonGrid;

				final int len = slotOrder[0].length;
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < len; j++) {
						// A nonzero grid value selects the frameBitmaps entry at that index, so
						// frameBitmaps needs an entry for every value used. A zero cell gets the
						// looping animation as its background instead.
						if (slotOrder[i][j] != 0) {

							o.tileViews[i][j].setBackgroundColor(Color.TRANSPARENT);

							o.tileViews[i][j].setImageBitmap((Bitmap) TelopScreen.frameBitmaps.get(slotOrder[i][j]));
						} else {
							BitmapDrawable bd;
							final String[] errorKeys = TelopScreen.extraDigitKeys;
							{
								// 前回のアニメーションの画像を解放する
								if (o.animation != null) {
									for (int k = 0; k < o.animation.getNumberOfFrames(); k++) {
										bd = (BitmapDrawable)o.animation.getFrame(k);
										Bitmap bitmap = bd.getBitmap();
										if (bitmap != null && !bitmap.isRecycled()) {
											bitmap.recycle();
										}
									}
								}
								o.animation = new AnimationDrawable();
								// Builds 20 frames: two prefixes from extraDigitKeys, each with
								// numbers 00 to 09. Digit 3 of the first prefix gives prefix +
								// "03" when kind is "02", and prefix + "03_jal" otherwise. At 200
								// ms per frame, one loop lasts 4000 ms.
								for (int k = 0; k < 2; k++) {
									for (int j2 = 0; j2 < 10; j2++) {
										String errorPath;
										if ("02".equals(InputValidator.kind)) {
											errorPath = errorKeys[k] + "%02d";
										} else {
											errorPath = errorKeys[k] + "%02d_jal";
										}
										errorPath = String.format(errorPath, j2);
										final Bitmap errorBitmap = ResourceStore.loadBitmap(activity, errorPath);
										bd = new BitmapDrawable(App.instance.getResources(), errorBitmap);
										o.animation.addFrame(bd, 200);
									}
								}
								o.animation.setOneShot(false);

								o.tileViews[i][j].setBackground(o.animation);
							}
						}

						o.tileViews[i][j].setScaleType(ScaleType.FIT_XY);
					}
				}

				o.leftIcon.setImageBitmap(TelopScreen.imgFrame);
				o.leftIcon.setScaleType(ScaleType.CENTER_CROP);

				o.topIcon.setImageBitmap(TelopScreen.imgReference);
				o.topIcon.setScaleType(ScaleType.CENTER_CROP);

				o.rightIcon.setImageBitmap(TelopScreen.imgName);
				o.rightIcon.setScaleType(ScaleType.CENTER_CROP);

				final int[] balanceAndPoints = o.balanceAndPoints;
				// The balance string is a backslash followed by padNumber's output for
				// balanceAndPoints[0]; drawDigits renders it into balanceRow.
				String digits = "\\" + InputValidator.padNumber(balanceAndPoints[0] + "");
				o.drawDigits(o.balanceRow, digits);

				// When kind is "03", the bottom points row is hidden. Otherwise centerPoints fills
				// the center row and balanceAndPoints[1] fills the bottom row, each prefixed with
				// "P". The center row is only in the frame when kind is "02".
				if ("03".equals(InputValidator.kind)) {
					o.pointsRow.setVisibility(View.GONE);
				} else {
					o.pointsRow.setVisibility(View.VISIBLE);
					o.centerPointsRow.setVisibility(View.VISIBLE);
					digits = "P" + InputValidator.padNumber(TelopScreen.centerPoints);
					o.drawDigits(o.centerPointsRow, digits);

					digits = "P" + InputValidator.padNumber(balanceAndPoints[1] + "");
					o.drawDigits(o.pointsRow, digits);
				}

				App.rootLayout.addView(o.telopLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// o.animation must exist here. That holds when at least one grid cell is zero or
				// an earlier run already built it.
				o.animation.start();
			}
			break;
		default:
			if (true) {
				// The campaign URL and display limit come from ResourceStore definitions and go to
				// WaonTransaction.parseFeedItems.
				final String url = ResourceStore.getDefinition(App.instance, "CAMPAIGN_INFO_URL");
				final int dispLimit = ResourceStore.getDefinitionInt(App.instance, "CAMPAIGN_INFO_DISP_LIMIT");

				final ArrayList<String> data = WaonTransaction.parseFeedItems(dispLimit, url);
				// Items are shown only when both errorCode and lastResult are 0. The posted UiTask
				// step 0 then passes the list to this task's screen through updateTelop; on any
				// other result the ticker is left as it is.
				if (WaonTransaction.errorCode == 0 && WaonTransaction.lastResult == 0) {
					BaseScreen.post(new UiTask(this, data, 0));
				}
			}
			break;
		}
	}
}
