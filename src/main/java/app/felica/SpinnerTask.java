/*
 * Builds a Spinner in the row group for this row and column from the parallel arrays labels,
 * values and optional hints, each item being a TradeInfo. It selects the 1-based selectedIndex,
 * sets the width from widthDp and registers the spinner under id. Its mode-0
 * SpinnerSelectionListener keeps this task and later reads screen, enabled and visibleCount from
 * it to show or hide the views registered after the spinner.
 */
package app.felica;

import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.ArrayList;

import waon.app.App;

// SpinnerTask.java -- 選択肢を持つ Spinner のレイアウトポスト
public final class SpinnerTask implements Runnable {
    public final int column;
    /**
     * The listener reads this at the selected position, so it needs at least one entry per label.
     */
    public final boolean[] enabled;
    public final int id;
    public final String[] labels;
    public final int row;
    public final BaseScreen screen;
    public final int selectedIndex;
    public final String[] values;
    public final String[] hints;
    /**
     * This is the number of views right after the spinner in screen.viewOrder that the selection
     * shows or hides.
     */
    public final int visibleCount;
    public final int widthDp;

    public SpinnerTask(BaseScreen screen, int row, int column, String[] labels, String[] values, String[] hints, int selectedIndex, int visibleCount, boolean[] enabled, int widthDp, int id)
    {
        this.screen = screen;
        this.row = row;
        this.column = column;
        this.labels = labels;
        this.values = values;
        this.hints = hints;
        this.selectedIndex = selectedIndex;
        this.visibleCount = visibleCount;
        this.enabled = enabled;
        this.widthDp = widthDp;
        this.id = id;
    }

    @Override
    public final void run()
    {
        //生成用LinearLayoutオブジェクト取得
        ViewGroup ly = BaseScreen.rowGroup(this.screen, this.row, this.column);

        // Spinnerオブジェクト
        Spinner spinner = new Spinner(App.instance);

        // Spinnerアイテムリスト
        ArrayList<TradeInfo> items = new ArrayList<TradeInfo>();
        // values, and hints when not null, must be at least as long as labels, or indexing them
        // fails here.
        for (int i = 0; i < labels.length; i++) {
            items.add(new TradeInfo(labels[i], values[i], (hints != null) ? hints[i] : null));
        }

        //アダプター作成
        SpinnerAdapter adapter = new SpinnerAdapter(App.instance, items);

        //アダプターとスピナーを結びつける
        spinner.setAdapter(adapter);
        // For example, selectedIndex 3 selects adapter position 2.
        spinner.setSelection(selectedIndex - 1); // アダプターの要素１から０に変更
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, spinner, 0));

        // Only the width is fixed: widthDp times density, truncated, so 120 dp at density 2.0
        // gives 240 px. The height wraps the content.
        ly.addView(spinner, new ViewGroup.LayoutParams((int) (widthDp * screen.metrics.density),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        screen.lastRow = BaseScreen.registerView(screen, this.id, spinner, row, column);
    }
}
