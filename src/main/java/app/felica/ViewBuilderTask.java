/*
 * Runnable that adds one row to a screen's layout, choosing the row's shape by kind. Kind 0 builds
 * an AutoChargeScreen row with a four-character input field and a clickable image; kind 1 and
 * every other value show the bitmap scaled to the full screen width. Each branch creates a row
 * with BaseScreen.createRow, fills it, and stores the result of BaseScreen.addRow in the target's
 * lastRow. Kind 0 needs an AutoChargeScreen target and kinds other than 0 or 1 need a WaonScreen,
 * or the cast throws ClassCastException.
 */
package app.felica;

import android.graphics.Bitmap;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.autocharge.AutoChargeScreen;
import app.autocharge.BannerClickHandler;
import app.autocharge.WaonScreen;
import waon.app.App;

public final class ViewBuilderTask implements Runnable {
    /**
     * 0 and 1 pick their own branches; any other value falls to the default branch.
     */
    public final int kind;
    public final BaseScreen target;
    public final int index;
    public final Bitmap bitmap;

    public ViewBuilderTask(BaseScreen target, int index, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Length-limited input field with a clickable image beside it
                AutoChargeScreen autoCharge = (AutoChargeScreen) this.target;
                int a_idx = this.index;
                Bitmap a_bmp = this.bitmap;
                ViewGroup a_ll = BaseScreen.createRow(autoCharge, 20, a_idx);

                autoCharge.inputField = BaseScreen.createEditText(autoCharge, "", 0);
                // The four-character cap matches EmojiClickListener, which writes one space per
                // selected image and stops at four.
                InputFilter.LengthFilter a_filter = new InputFilter.LengthFilter(4);
                autoCharge.inputField.setFilters(new InputFilter[]{a_filter});

                // With screenWidth 1080 and an 80-pixel-wide bitmap, the field is 1080 - 80 - 80 =
                // 920 pixels wide, leaving 80 for the image slot.
                int a_barWidth = BaseScreen.screenWidth - a_bmp.getWidth() - 80;
                LinearLayout.LayoutParams a_editLp = new LinearLayout.LayoutParams(a_barWidth, 80);
                a_ll.addView(autoCharge.inputField, a_editLp);

                ImageView a_slot = new ImageView(App.instance);
                a_slot.setImageBitmap(a_bmp);
                a_slot.setScaleType(ImageView.ScaleType.FIT_END);

                // Taps on the image go to a BannerClickHandler built with code 1 and this task.
                BannerClickHandler banner = new BannerClickHandler(1, this);
                a_slot.setOnClickListener(banner);

                ViewGroup.MarginLayoutParams a_slotLp = new LinearLayout.LayoutParams(80, 80);
                a_slotLp.setMargins(0, 0, 0, 0);
                a_ll.addView(a_slot, a_slotLp);

                // The filled row goes to addRow, and its result becomes the screen's lastRow.
                autoCharge.lastRow = BaseScreen.addRow(autoCharge, 0xFFFFFFFF, a_ll, 20, a_idx);
                break;

            case 1:
                // Full-width image; the image itself is added as the row
                BaseScreen screen = this.target;
                int b_idx = this.index;
                Bitmap b_bmp = this.bitmap;
                ViewGroup b_ll = BaseScreen.createRow(screen, 0, b_idx);

                ImageView b_img = new ImageView(App.instance);
                b_img.setImageBitmap(b_bmp);
                b_img.setScaleType(ImageView.ScaleType.CENTER_CROP);

                int b_w = BaseScreen.screenWidth;
                // The height keeps the bitmap's aspect ratio. For a 600x300 bitmap and a
                // screenWidth of 1080 it is 300*1080/600 = 540. Multiplying first limits
                // truncation from integer division, and a bitmap of width 0 throws
                // ArithmeticException.
                int b_h = (b_bmp.getHeight() * b_w) / b_bmp.getWidth();
                LinearLayout.LayoutParams b_imgLp = new LinearLayout.LayoutParams(b_w, b_h);
                b_ll.addView(b_img, b_imgLp);

                screen.lastRow = BaseScreen.addRow(screen, 0xFFFFFFFF, b_img, 0, b_idx);
                break;

            default:
                // Full-width image inside its row
                WaonScreen waon = (WaonScreen) this.target;
                int c_idx = this.index;
                Bitmap c_bmp = this.bitmap;
                ViewGroup c_ll = BaseScreen.createRow(waon, 0, c_idx);

                ImageView c_img = new ImageView(App.instance);
                c_img.setImageBitmap(c_bmp);
                c_img.setScaleType(ImageView.ScaleType.CENTER_CROP);

                int c_w = BaseScreen.screenWidth;
                // Same aspect-preserving height as kind 1.
                int c_h = (c_bmp.getHeight() * c_w) / c_bmp.getWidth();
                LinearLayout.LayoutParams c_imgLp = new LinearLayout.LayoutParams(c_w, c_h);
                c_ll.addView(c_img, c_imgLp);

                waon.lastRow = BaseScreen.addRow(waon, 0xFFFFFFFF, c_ll, 0, c_idx);
                break;
        }
    }
}
