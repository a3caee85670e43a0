/*
 * Handles taps in the emoji grid. Each tap appends the tapped bitmap and its label to the owning
 * AutoChargeScreen's selections, up to four. It then rebuilds the input field text as one space
 * per selection, each space covered by a 72x72 image span. The bitmaps and labels lists are read
 * by the same position, so they must stay aligned.
 */
package app.felica;

import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import app.autocharge.AutoChargeScreen;
import waon.app.App;

public final class EmojiClickListener implements AdapterView.OnItemClickListener {
    public final AutoChargeScreen owner;
    public final List bitmaps;
    public final List labels;
    public final EmojiAdapter adapter;

    public EmojiClickListener(AutoChargeScreen owner, List bitmaps, List labels, EmojiAdapter adapter) {
        this.owner = owner;
        this.bitmaps = bitmaps;
        this.labels = labels;
        this.adapter = adapter;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        AutoChargeScreen screen = this.owner;
        ArrayList selected = screen.selectedBitmaps;
        // Taps after the fourth pick are ignored; four also matches the 4-character length filter
        // that ViewBuilderTask puts on inputField.
        if (selected.size() >= 4) return;

        Bitmap bmp = (Bitmap) bitmaps.get(position);
        selected.add(bmp);
        screen.selectedLabels.add((String) labels.get(position));

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The text is rebuilt from scratch on each tap. For example, after the third pick it is
        // three spaces, each spanned over its own single character, from length-1 to length.
        for (int i = 0; i < selected.size(); i++) {
            ssb.append(" ");
            Bitmap sized = Bitmap.createScaledBitmap((Bitmap) selected.get(i), 72, 72, true);
            // Alignment 0 is ImageSpan.ALIGN_BOTTOM; each selected bitmap is rescaled again on
            // every rebuild.
            ssb.setSpan(new ImageSpan(App.instance, sized, 0), ssb.length() - 1, ssb.length(), 0);
        }
        adapter.notifyDataSetChanged();
        screen.inputField.setText(ssb);
    }
}
