/*
 * Runs one UI step, picked by k, with o and o2 as its inputs. Step 0 hands a list to the telop
 * screen's updateTelop. Step 1 adds an image row with margins to an AutoChargeScreen. Step 2 runs
 * a Runnable and then wakes a waiter on o. Step 3 adds a full-width header image. Step 4 shows an
 * error dialog with no cancel. Any other k builds a centered container holding a full-width image.
 */
package app.autocharge;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.felica.BaseScreen;
import app.felica.CancelListener;
import app.felica.ContentHolder;

import waon.app.App;

public final class UiTask implements Runnable {
	public final int k;
	public final Object o;
	public final Object o2;

	public UiTask(final Object o, final Object o2, final int k) {
		super();
		this.k = k;
		this.o = o;
		this.o2 = o2;
	}

	// 引数の順序が逆のコンストラクタ（フラグはオーバーロードの区別のみ）
	public UiTask(final Object o2, final Object o, final int k, final boolean swapped) {
		// The first two arguments land in the opposite fields: new UiTask(a, b, k, true) stores a
		// in o2 and b in o.
		super();
		this.k = k;
		this.o2 = o2;
		this.o = o;
	}

	@Override
	public final void run() {
		switch(this.k) {
		case 0:
			((ViewBuildTask)(this.o)).o.updateTelop((ArrayList)this.o2);
			break;
		case 1:
			if (true) {
				final AutoChargeScreen o = (AutoChargeScreen)this.o;
				final ViewGroup grp = BaseScreen.createGroup(o, 0, 0);
				final ImageView imageView = new ImageView(App.instance);
				imageView.setImageBitmap((Bitmap)this.o2);
				imageView.setScaleType(ScaleType.FIT_XY);
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// Screens wider than 720 px get left and right margins of 60 and 50; narrower ones
				// get 40 and 25. The bottom margin is 100 in both cases.
				params.setMargins((BaseScreen.screenWidth > 720) ? 60 : 40, 0, (BaseScreen.screenWidth > 720) ? 50 : 25, 100);
				grp.addView(imageView, params);
				o.lastRow = BaseScreen.attachView(o, -1, grp, 0, 0);
			}
			break;
		case 2:
			((Runnable)(this.o2)).run();

			synchronized(this.o) {
				this.o.notify();
			}
			break;
		case 3:
			if (true) {
				final ImageView v = new ImageView(App.instance);
				final Bitmap bmp = (Bitmap)this.o2;
				v.setImageBitmap(bmp);
				v.setScaleType(ScaleType.CENTER_CROP);

				// Keeps the bitmap's aspect ratio at full screen width. A 1080 px screen and a 600
				// by 200 bitmap give 1080 * 200 / 600 = 360. Multiplying before dividing keeps
				// integer truncation to the final step.
				final int height = BaseScreen.screenWidth * bmp.getHeight() / bmp.getWidth();
				final BaseScreen o = (BaseScreen)this.o;
				o.header.addView(v, new LinearLayout.LayoutParams(BaseScreen.screenWidth, height));
				o.lastRow = BaseScreen.attachView(o, -1, v, 0, 0);
			}
			break;
		case 4:
			(new AlertDialog.Builder((Context)(this.o2)))
			.setMessage("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)")
			.setCancelable(false)
			.setPositiveButton("OK", new CancelListener(this))
			.create()
			.show();
			break;
		default:
			if (true) {
				final ContentHolder o = (ContentHolder)(this.o);
				o.container = new LinearLayout(App.instance);
				o.container.setLayoutParams(new RelativeLayout.LayoutParams(ContentHolder.FILL_PARAMS));
				o.container.setOrientation(LinearLayout.VERTICAL);
				o.container.setGravity(Gravity.CENTER);
				final ImageView imageView = new ImageView(App.instance);
				final Bitmap bitmap = ((Bitmap)this.o2);
				imageView.setImageBitmap(bitmap);
				imageView.setScaleType(ScaleType.CENTER_CROP);

				// Same aspect-ratio height as step 3, here for the image inside the new container.
				final int height = BaseScreen.screenWidth * bitmap.getHeight() / bitmap.getWidth();
				o.container.addView(imageView, new LinearLayout.LayoutParams(BaseScreen.screenWidth, height));
			}
			break;
		}
	}
}
