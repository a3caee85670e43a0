/*
 * Builds one screen element on behalf of a screen and is run as a Runnable; MessageDialog posts it
 * through BaseScreen.runOnUi. The kind given at construction picks the branch: 0 adds a button row
 * to a MessageDialog, and any other value adds an image row to a CardScreen. Both branches get
 * their target group from BaseScreen.ensureGroup and store the result of BaseScreen.createLayout
 * in the owner's lastRow.
 */
package app.felica;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.autocharge.CardScreen;
import waon.app.App;

public final class ContentViewBuilder implements Runnable {
    public final int kind;
    public final BaseScreen owner;
    public final int row;

    public ContentViewBuilder(final BaseScreen owner, final int row, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.row = row;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                // Every kind other than 0 lands here, so the owner must be a CardScreen or this
                // cast throws ClassCastException.
                final CardScreen cardScreen = (CardScreen) owner;
                final int top = row;
                final ViewGroup group = BaseScreen.ensureGroup(cardScreen, 0, top);
                final RelativeLayout relativeLayout = new RelativeLayout(App.instance);
                final ImageView imageView = new ImageView(App.instance);
                imageView.setImageDrawable(cardScreen.animation);
                imageView.setBackgroundColor(Color.rgb(124, 206, 245));
                final Bitmap bitmap = ((BitmapDrawable) cardScreen.animation.getFrame(0)).getBitmap();
                // The height keeps the first frame's aspect ratio at full screen width. A 540x300
                // frame on a 1080-pixel-wide screen gives 1080*300/540 = 600.
                final int height = BaseScreen.screenWidth * bitmap.getHeight() / bitmap.getWidth();
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(BaseScreen.screenWidth, height);
                layoutParams.addRule(14);
                relativeLayout.addView(imageView, layoutParams);
                group.addView(relativeLayout, BaseScreen.WRAP_PARAMS);
                cardScreen.lastRow = BaseScreen.createLayout(cardScreen, -1, relativeLayout, 0, top);
                return;
            }
            case 0: {
                // Kind 0 requires a MessageDialog owner, and its single button is wired to click
                // id 1 through ButtonClickListener.
                final MessageDialog messageDialog = (MessageDialog) owner;
                final int top = row;
                final ViewGroup group = BaseScreen.ensureGroup(messageDialog, 0, top);
                final RelativeLayout relativeLayout = new RelativeLayout(App.instance);
                final Button button = new Button(App.instance);
                button.setText("再起動");
                button.setTextColor(InputValidator.titleColor);
                button.setTextSize(1, 20.0f);
                button.setGravity(17);
                button.setWidth(BaseScreen.screenWidth * 4 / 5);
                button.setOnClickListener(new ButtonClickListener(messageDialog, 1));
                relativeLayout.addView(button, BaseScreen.buttonParams);
                group.addView(relativeLayout, BaseScreen.FILL_PARAMS);
                messageDialog.lastRow = BaseScreen.createLayout(messageDialog, 1, button, 0, top);
                return;
            }
        }
    }
}
