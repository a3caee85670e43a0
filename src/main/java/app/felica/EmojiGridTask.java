/*
 * Builds a five-column GridView whose adapter shows the emojis list through the
 * widget_emojis_layout row layout. The grid is wrapped in a new LinearLayout, appended to the
 * auto-charge screen's body and registered at the given slot. Item clicks go to an
 * EmojiClickListener that shares the same emoji and label lists and the adapter. The screen's
 * input field is emptied each time the grid is built.
 */
package app.felica;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.autocharge.AutoChargeScreen;
import waon.app.App;
import waon.app.R;

// EmojiGridTask.java -- 絵文字グリッドを描画する Runnable
public final class EmojiGridTask implements Runnable {
    public final AutoChargeScreen screen;
    public final List emojis;
    public final List labels;
    public final int slot;

    public EmojiGridTask(AutoChargeScreen screen, ArrayList emojis, ArrayList labels, int slot)
    {
        this.screen = screen;
        this.emojis = emojis;
        this.labels = labels;
        this.slot = slot;
    }

    @Override
    public final void run()
    {
        ViewGroup mRoot = new LinearLayout(App.instance);
        GridView grid = new GridView(App.instance);
        Context context = App.instance;
        EmojiAdapter adapter = new EmojiAdapter();
        // "layout_inflater" is the Context.LAYOUT_INFLATER_SERVICE name, so this returns the
        // system LayoutInflater the adapter uses to create each cell.
        adapter.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        adapter.layoutRes = R.layout.widget_emojis_layout;
        adapter.bitmaps = emojis;
        grid.setAdapter(adapter);
        grid.setSelected(false);
        grid.setFocusable(false);

        grid.setOnItemClickListener(new EmojiClickListener(screen, emojis, labels, adapter));
        grid.setNumColumns(5);
        grid.setVerticalSpacing(40);
        // The grid spans the full screen width and has a fixed height of 1000 pixels. Rows beyond
        // that height scroll inside the grid.
        grid.setLayoutParams(new ViewGroup.LayoutParams(BaseScreen.screenWidth, 1000));
        mRoot.addView(grid);
        screen.body.addView(mRoot);
        screen.inputField.setText("");
        // The wrapper, not the grid, is registered, with id -1 at column slot of row 0.
        screen.lastRow = BaseScreen.registerView(screen, -1, mRoot, 0, slot);
    }
}
