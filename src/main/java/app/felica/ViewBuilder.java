/*
 * Adds one widget row to a BaseScreen and is run as a Runnable. The kind picks the widget: 0 is a
 * button whose text is loaded through ResourceStore, 1 is an underlined clickable link, 2 is a
 * block of wrapped lines, and any other kind, including the 3 set by one constructor, is a
 * horizontally scrolling text. The meaning of row, column and maxWidth differs from kind to kind.
 * Every branch ends by storing BaseScreen.createLayout's result in owner.lastRow.
 */
package app.felica;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import html.HtmlUtils;
import waon.app.App;

public final class ViewBuilder implements Runnable {
    public final int kind;
    public final BaseScreen owner;
    public final int row;
    public final int column;
    public final int maxWidth;
    public final String text;

    public ViewBuilder(final BaseScreen owner, final int row, final int column, final String text, final int maxWidth, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.row = row;
        this.column = column;
        this.text = text;
        this.maxWidth = maxWidth;
    }

    /**
     * Fixes kind 3, which falls through to the default horizontal-scroll branch.
     */
    public ViewBuilder(final BaseScreen owner, final int row, final int column, final int maxWidth, final String text) {
        this.kind = 3;
        this.owner = owner;
        this.row = row;
        this.column = column;
        this.maxWidth = maxWidth;
        this.text = text;
    }

    /**
     * Fixes kind 0, the button branch.
     */
    public ViewBuilder(final BaseScreen owner, final int row, final String text, final int column, final int maxWidth) {
        this.kind = 0;
        this.owner = owner;
        this.row = row;
        this.text = text;
        this.column = column;
        this.maxWidth = maxWidth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                final ViewGroup layout = BaseScreen.ensureGroup(this.owner, this.row, this.column);
                final HorizontalScrollView view = new HorizontalScrollView(App.instance);
                // The width is maxWidth scaled by the display density; for example, 200 at density
                // 2.0 gives 400 pixels.
                view.setLayoutParams(new ViewGroup.LayoutParams((int) (this.maxWidth * this.owner.metrics.density), -2));
                final TextView textView = this.owner.createText(0, this.text);
                view.addView(textView, BaseScreen.WRAP_PARAMS);
                layout.addView(view);
                this.owner.lastRow = BaseScreen.createLayout(this.owner, -1, textView, this.row, this.column);
                return;
            }
            case 0: {
                // In this branch row is passed as ensureGroup's third argument, column is the
                // click id, and maxWidth goes to createLayout.
                final ViewGroup group = BaseScreen.ensureGroup(this.owner, 0, this.row);
                final RelativeLayout relativeLayout = new RelativeLayout(App.instance);
                relativeLayout.setMotionEventSplittingEnabled(false);
                final Button button = new Button(App.instance);
                // text holds an image id whose bytes are decoded as MS932, not the label itself.
                button.setText(ResourceStore.getShiftJisText(App.instance, this.text));
                button.setTextColor(InputValidator.titleColor);
                button.setTextSize(1, 20.0f);
                button.setGravity(17);
                button.setWidth(BaseScreen.screenWidth / 2);
                button.setOnClickListener(new ButtonClickListener(this.owner, this.column));
                relativeLayout.addView(button, BaseScreen.buttonParams);
                group.addView(relativeLayout, BaseScreen.FILL_PARAMS);
                this.owner.lastRow = BaseScreen.createLayout(this.owner, this.column, button, this.maxWidth, this.row);
                return;
            }
            case 1: {
                final ViewGroup group = BaseScreen.ensureGroup(this.owner, this.row, this.column);
                final TextView label = new TextView(App.instance);
                final String string = androidx.lifecycle.AppHelpers.concat(new StringBuilder("<font color='blue'><u>"), this.text,
                        "</u></font>");
                Spanned fromHtml;
                if (Build.VERSION.SDK_INT >= 24) {
                    fromHtml = HtmlUtils.toSpanned(string);
                } else {
                    fromHtml = Html.fromHtml(string);
                }
                label.setText(fromHtml);
                label.setGravity(3);
                label.setTextSize(1, 20.0f);
                label.setTextColor(InputValidator.titleColor);
                label.setClickable(true);
                // In this branch the click id is maxWidth.
                label.setOnClickListener(new ButtonClickListener(this.owner, this.maxWidth));
                group.addView(label, BaseScreen.WRAP_PARAMS);
                this.owner.lastRow = BaseScreen.createLayout(this.owner, this.maxWidth, label, this.row, this.column);
                return;
            }
            case 2: {
                final ViewGroup group = BaseScreen.ensureGroup(this.owner, this.row, this.column);
                final RelativeLayout relativeLayout = new RelativeLayout(App.instance);
                group.addView(relativeLayout, new ViewGroup.LayoutParams(-2, -1));
                final LinearLayout linearLayout = new LinearLayout(App.instance);
                linearLayout.setOrientation(1);
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(BaseScreen.WRAP_PARAMS);
                layoutParams.addRule(15);
                relativeLayout.addView(linearLayout, layoutParams);
                // Lines may grow to the content width less 8 and less row, so row narrows the
                // block as well as placing it.
                final int limit = this.owner.getContentWidth() - 8 - this.row;
                String line = new String();
                this.owner.inRedSpan = false;
                int i = 0;
                // Breaks the text into lines that fit, keeping trailing punctuation with the preceding characters.
                while (i < this.text.length()) {
                    // A tag is copied whole. i moves by 4 or 5 here and by one more at the end of
                    // the loop, skipping all 5 or 6 tag characters.
                    if (this.text.substring(i).startsWith("<red>")) {
                        line += "<red>";
                        i += 4;
                    } else if (this.text.substring(i).startsWith("</red>")) {
                        line += "</red>";
                        i += 5;
                    } else {
                        line += this.text.charAt(i);
                    }
                    // The width is measured with tags removed, so tags alone never cause a break.
                    if (this.owner.measureWidth(this.maxWidth, line.replace("<red>", "").replace("</red>", "")) > limit || this.text.charAt(i) == '\n') {
                        // Punctuation from this set is kept off the start of a line by carrying
                        // the previous character with it. If adding 、 to "ABC" overflows, "AB" is
                        // emitted and "C、" starts the next line.
                        if ("､、。ﾟﾞ".contains(String.valueOf(this.text.charAt(i)))) {
                            if ("､、。ﾟﾞ".contains(String.valueOf(this.text.charAt(i - 1)))) {
                                // When the previous character is punctuation too, two characters
                                // are carried. If "ABC。、" overflows at 、, "AB" is emitted and
                                // "C。、" starts the next line.
                                linearLayout.addView(this.owner.createLine(null, line.substring(0, line.length() - 3), this.maxWidth), BaseScreen.WRAP_PARAMS);
                                line = String.valueOf(this.text.charAt(i - 2)) + String.valueOf(this.text.charAt(i - 1)) + String.valueOf(this.text.charAt(i));
                            } else {
                                linearLayout.addView(this.owner.createLine(null, line.substring(0, line.length() - 2), this.maxWidth), BaseScreen.WRAP_PARAMS);
                                line = String.valueOf(this.text.charAt(i - 1)) + String.valueOf(this.text.charAt(i));
                            }
                        } else {
                            // The emitted line drops the character that overflowed or the newline.
                            // A newline starts an empty line; any other character starts the new
                            // line.
                            linearLayout.addView(this.owner.createLine(null, line.substring(0, line.length() - 1), this.maxWidth), BaseScreen.WRAP_PARAMS);
                            if (this.text.charAt(i) != '\n') {
                                line = String.valueOf(this.text.charAt(i));
                            } else {
                                line = "";
                            }
                        }
                    }
                    ++i;
                }
                // Whatever remains is emitted last, so the block always gets at least one line,
                // possibly an empty one.
                linearLayout.addView(this.owner.createLine(null, line, this.maxWidth), BaseScreen.WRAP_PARAMS);
                this.owner.lastRow = BaseScreen.createLayout(this.owner, -1, linearLayout, this.row, this.column);
                return;
            }
        }
    }
}
