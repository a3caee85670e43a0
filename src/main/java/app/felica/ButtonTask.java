/*
 * Builds one left-aligned 20dp text button in the row group for this row and registers it on the
 * screen. Its clicks go to a ButtonClickListener that carries the same id.
 */
package app.felica;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;

import waon.app.App;

// ButtonTask.java -- テキストボタンのレイアウトポストを担う Runnable
public final class ButtonTask implements Runnable {
    public final int id;
    public final String text;
    public final int row;
    public final BaseScreen screen;

    public ButtonTask(int row, int id, String text, BaseScreen screen)
    {
        this.screen = screen;
        this.row = row;
        this.text = text;
        this.id = id;
    }

    @Override
    public final void run()
    {
        //生成用LinearLayoutオブジェクト取得
        ViewGroup ly = BaseScreen.rowGroup(this.screen, 0, this.row);

        //ボタン生成
        Button bt = new Button(App.instance);
        bt.setText(this.text);
        bt.setGravity(Gravity.LEFT);
        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
        bt.setTextColor(InputValidator.titleColor);
        // The listener gets both the screen and this id, so one listener class can serve every
        // button and tell them apart by id.
        bt.setOnClickListener(new ButtonClickListener(screen, this.id));
        ly.addView(bt, BaseScreen.FILL_PARAMS);
        // The view is registered at column 0 of this row under the button's id, and the value
        // registerView returns becomes the screen's lastRow.
        screen.lastRow = BaseScreen.registerView(screen, this.id, bt, 0, this.row);    //ビューリストに追加
    }
}
