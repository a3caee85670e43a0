/*
 * Handles taps for two screens, chosen by k. With k 0, o is a TelopScreen. The first tap stores
 * the tapped view's tag as the screen's key and moves TelopScreen.mode to 3 and then 4. It usually
 * posts a ClickListenerBinder that detaches the listeners, and then wakes a thread waiting on the
 * screen. With any other k, o is a ViewBuilderTask whose target is an AutoChargeScreen, and a tap
 * deletes the last selected image from its input field.
 */
package app.autocharge;

import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;

import app.felica.BaseScreen;
import app.felica.InputValidator;
import app.felica.ViewBuilderTask;

import waon.app.App;

public final class BannerClickHandler implements View.OnClickListener {
	public final int k;

	public final Object o;

	public BannerClickHandler(final int k, final Object o) {
		super();
		this.k = k;
		this.o = o;
	}

	@Override
	public final void onClick(final View v) {
		switch(this.k) {
		case 0:
			if (true) {
				// Modes 3 and 4 mean a tap is being or has been handled, so later taps return at
				// once. The checks are repeated inside the lock because two taps can both pass
				// this unlocked check before either one sets the mode.
				if (TelopScreen.mode == 3) return ;
				if (TelopScreen.mode == 4) return ;

				synchronized(this.o) {
					if (TelopScreen.mode == 3) return ;
					if (TelopScreen.mode == 4) return ;
					TelopScreen.mode = 3;

					final TelopScreen o = (TelopScreen)this.o;
					// The key is the tag of the tapped view, so every view using this handler needs
					// an Integer tag.
					o.key = ((Integer)(v.getTag())).intValue();

					// One case skips this step: key 3 while InputValidator.kind is "03". In every
					// other case a ClickListenerBinder built with false goes to BaseScreen.post,
					// which removes this handler from every tile, the link and the ticker.
					if (o.key != 3 || !"03".equals(InputValidator.kind)) {
						BaseScreen.post(new ClickListenerBinder(o, false));
					}

					TelopScreen.mode = 4;
					// notify must run while the screen's monitor is held, which this synchronized
					// block provides; it wakes one thread waiting on the same TelopScreen.
					o.notify();
				}
			}
			break;
		default:
			if (true) {
				final AutoChargeScreen o = (AutoChargeScreen)((ViewBuilderTask)(this.o)).target;

				// An empty selection does nothing. Otherwise the last bitmap and its label are
				// removed together, so both lists keep the same length.
				if (o.selectedBitmaps.size() != 0) {
					o.selectedBitmaps.remove(o.selectedBitmaps.size() - 1);
					o.selectedLabels.remove(o.selectedLabels.size() - 1);

					// Each remaining bitmap becomes one space covered by an ImageSpan of a 72 by
					// 72 copy. With two bitmaps left, the field holds two spaces, each showing one
					// image.
					final SpannableStringBuilder builder = new SpannableStringBuilder();
					for (int i = 0; i < o.selectedBitmaps.size(); i++) {
						Bitmap bmp;
						builder.append(" ");
						bmp = Bitmap.createScaledBitmap((Bitmap) o.selectedBitmaps.get(i), 72, 72, true);
						builder.setSpan(new ImageSpan(App.instance, bmp, 0), builder.length() - 1, builder.length(), 0);
					}
					o.inputField.setText(builder);
				}
			}
			break;
		}
	}
}
