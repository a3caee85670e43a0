/*
 * Builds a Spinner from parallel labels and values, always selects the first item, sets its width
 * and registers it under id. Its mode-1 SpinnerSelectionListener uses enabled and count from this
 * task to switch up to count EditTexts between visible and masked input. The EditTexts it affects
 * are the ones placed before the spinner in screen.viewOrder.
 */
package app.felica;

import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.ArrayList;

import app.autocharge.InterruptedFlowException;
import waon.app.App;

// ToggleSpinnerTask.java -- 表示切り替え型 Spinner のレイアウトポスト
public final class ToggleSpinnerTask implements Runnable {
    public final int column;
    public final boolean[] enabled;
    /**
     * This is how many EditTexts before the spinner the selection acts on. enabled holds one flag
     * for each, nearest first.
     */
    public final int count;
    public final int id;
    public final String[] labels;
    public final int row;
    public final BaseScreen screen;
    public final String[] values;
    public final int widthDp;

    public ToggleSpinnerTask(BaseScreen screen, boolean[] enabled, int count, int row, int column, String[] labels, String[] values, int widthDp, int id)
    {
        this.screen = screen;
        this.enabled = enabled;
        this.count = count;
        this.row = row;
        this.column = column;
        this.labels = labels;
        this.values = values;
        this.widthDp = widthDp;
        this.id = id;
    }

    @Override
    public final void run()
    {
        // A mismatch throws before any view is created, so nothing is added to the row.
        if (enabled.length != count) {
            // 有効フラグの数と件数が一致しない
            throw new InterruptedFlowException();
        }

        //生成用LinearLayoutオブジェクト取得
        ViewGroup ly = BaseScreen.rowGroup(this.screen, this.row, this.column);

        // Spinnerオブジェクト
        Spinner spinner = new Spinner(App.instance);

        // Spinnerアイテムリスト
        ArrayList<TradeInfo> items = new ArrayList<TradeInfo>();
        for (int i = 0; i < this.labels.length; i++) {
            // Toggle items have no hint. The secondary value is what the listener compares with
            // "1".
            items.add(new TradeInfo(this.labels[i], this.values[i], null));
        }

        //アダプター作成
        SpinnerAdapter adapter = new SpinnerAdapter(App.instance, items);

        //アダプターとスピナーを結びつける
        spinner.setAdapter(adapter);
        spinner.setSelection(0);    // ０スタートは固定
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, spinner, 1));

        // The width is widthDp scaled by density and truncated, and the height wraps the content.
        ly.addView(spinner, new ViewGroup.LayoutParams((int) (widthDp * screen.metrics.density),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        screen.lastRow = BaseScreen.registerView(screen, this.id, spinner, row, column);
    }
}
