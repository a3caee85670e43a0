/*
 * Builds the splash view in two steps, each run as a Runnable against a LayoutHolder. Kind 0
 * creates owner.container holding the launcher icon. Any other kind wraps that container in a
 * full-size colored layout and replaces everything in App.rootLayout with it, so the kind-0 run
 * must come first.
 */
package app.felica;

import android.graphics.Color;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import waon.app.App;
import waon.app.R;

public final class SplashBuilder implements Runnable {
    public final int kind;
    public final LayoutHolder owner;

    public SplashBuilder(final LayoutHolder owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                // Sets the window to pan for the soft keyboard and to keep the keyboard hidden.
                App.instance.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                final RelativeLayout layout = new RelativeLayout(App.instance);
                layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutHolder.FILL_PARAMS));
                layout.setBackgroundColor(Color.rgb(124, 206, 245));
                layout.addView(owner.container);
                App.rootLayout.removeAllViews();
                App.rootLayout.addView(layout);
                return;
            }
            case 0: {
                owner.container = new LinearLayout(App.instance);
                owner.container.setLayoutParams(new RelativeLayout.LayoutParams(LayoutHolder.FILL_PARAMS));
                owner.container.setOrientation(1);
                owner.container.setGravity(17);
                final ImageView imageView = new ImageView(App.instance);
                imageView.setImageResource(R.mipmap.ic_launcher_foreground);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The icon is a square whose side is the screen width divided by 1.35; a
                // 1080-pixel-wide screen gives 800.
                final int size = (int) (BaseScreen.screenWidth / 1.35f);
                owner.container.addView(imageView, new LinearLayout.LayoutParams(size, size));
                return;
            }
        }
    }
}
