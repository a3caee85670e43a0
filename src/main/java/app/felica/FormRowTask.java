/*
 * Runs one of four layout actions on a BaseScreen, picked by mode. Modes 0 and 1 add an enabled or
 * a disabled button to the footer. Mode 2 measures text width into measuredWidth. Any other mode
 * adds a label to the row group for row 0, column 0. tag changes meaning with mode: in modes 0 and
 * 1 it is the button id, in mode 2 it is an index into InputValidator.fontSizes, and otherwise it
 * is passed to createLabel.
 */
package app.felica;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import waon.app.App;

// FormRowTask.java -- BaseScreen レイアウト操作の Runnable。mode 0:ボタン追加 1:無効ボタン追加
// 2:テキスト幅測定 その他:ラベル追加
public final class FormRowTask implements Runnable {
    public final BaseScreen screen;
    public final int mode;
    public final int tag;
    public final String text;

    public FormRowTask(int tag, int mode, String text, BaseScreen target)
    {
        this.mode = mode;
        this.screen = target;
        this.text = text;
        this.tag = tag;
    }

    @Override
    public final void run()
    {
        switch (mode) {
        case 0: // ボタン追加
        {
            final Button bt = new Button(App.instance);
            bt.setText(text);
            bt.setTextColor(InputValidator.titleColor);
            bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            bt.setGravity(Gravity.LEFT);
            bt.setOnClickListener(new ButtonClickListener(screen, tag));
            // Buttons go straight into the footer rather than a row group, and are registered at
            // row 0, column 0 under tag.
            screen.footer.addView(bt, BaseScreen.FILL_PARAMS);
            screen.lastRow = BaseScreen.registerView(screen, tag, bt, 0, 0);
        }
            break;
        case 1: // 無効ボタン追加
        {
            final Button bt = new Button(App.instance);
            // A disabled Android button does not deliver clicks, so the attached listener only
            // fires if the button is enabled later. The light grey text marks it as unavailable.
            bt.setEnabled(false);
            bt.setText(text);
            bt.setTextColor(Color.rgb(220, 220, 220));
            bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            bt.setGravity(Gravity.LEFT);
            bt.setOnClickListener(new ButtonClickListener(screen, tag));
            screen.footer.addView(bt, BaseScreen.FILL_PARAMS);
            screen.lastRow = BaseScreen.registerView(screen, tag, bt, 0, 0);
        }
            break;
        case 2: // measureText
            // The measuring TextView is created once and reused. Each call only replaces its text
            // and size before measuring, and it is never added to the layout.
            if (screen.measureView == null) {
                screen.measureView = new TextView(App.instance);
                screen.measureView.setLayoutParams(BaseScreen.WRAP_PARAMS);
            }
            screen.measureView.setText(text);
            screen.measureView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, InputValidator.fontSizes[tag]);
            screen.measureView.measure(BaseScreen.screenWidth, BaseScreen.screenHeight());
            // The width stored on the screen is in pixels for the given text at the size
            // fontSizes[tag].
            screen.measuredWidth = screen.measureView.getMeasuredWidth();
            break;
        default: // ラベル追加
        {
            ViewGroup ly = BaseScreen.rowGroup(screen, 0, 0);
            TextView tv = BaseScreen.createLabel(screen, text, tag);
            ly.addView(tv, BaseScreen.FILL_PARAMS);
            // Labels are registered with id -1 instead of an id of their own.
            screen.lastRow = BaseScreen.registerView(screen, -1, tv, 0, 0);
            break;
        }
        }
    }
}
