/*
 * Reacts to Spinner selections in one of two modes, set by the task that created it. In mode 0 the
 * owner is a SpinnerTask. The listener shows or hides the visibleCount views that follow the
 * spinner in screen.viewOrder, based on enabled[position], then relinks up and down focus to
 * match. In any other mode the owner is a ToggleSpinnerTask. The listener walks back from the
 * spinner over earlier EditTexts and switches the flagged ones between email-address and password
 * input. Both modes need the spinner to be present in viewOrder.
 */
package app.felica;

import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

// SpinnerSelectionListener.java -- 2 種の処理を持つ Spinner 選択リスナ
// mode 0: 選択項目に応じて後続ビューの表示とフォーカス順を切り替える (SpinnerTask)
// その他: 選択値に応じて手前の EditText のパスワード表示を切り替える (ToggleSpinnerTask)
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final Runnable owner;
    public final Spinner spinner;

    public SpinnerSelectionListener(Runnable owner, Spinner spinner, int mode)
    {
        this.mode = mode;
        this.owner = owner;
        this.spinner = spinner;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        switch (mode) {
        case 0: {
            SpinnerTask task = (SpinnerTask) owner;
            boolean[] enabled = task.enabled;
            BaseScreen screen = task.screen;
            int itemCount = task.visibleCount;
            if (itemCount > 0) {
                // base は spinner の次のインデックス
                int base = 0;
                // This finds the spinner by identity and leaves base one past it. For example, a
                // spinner at index 3 gives base 4. If the spinner is not in viewOrder, get fails
                // once the list runs out.
                do {
                    base += 1;
                } while (screen.viewOrder.get(base - 1) != spinner);
                for (int step = 0; step < itemCount; step++) {
                    View v = (View) screen.viewOrder.get(base + step);
                    // INVISIBLE keeps the views' space, so the layout does not shift. enabled is
                    // read at the selected position, so it needs an entry for every item.
                    v.setVisibility(enabled[position] ? View.VISIBLE : View.INVISIBLE);
                }
                View current = spinner;
                // When the views are hidden, focus skips them. The spinner links down to the first
                // registered view after the hidden range, and that view links back up. For
                // example, with base 4 and itemCount 2, the search starts at index 6.
                if (!enabled[position]) {
                    for (int step = base + itemCount; step < screen.viewOrder.size(); step++) {
                        if (screen.viewsById.containsValue(screen.viewOrder.get(step))) {
                            View next = (View) screen.viewOrder.get(step);
                            current.setNextFocusDownId(next.getId());
                            next.setNextFocusUpId(current.getId());
                            break;
                        }
                    }
                } else {
                    // When the views are shown, registered views from base on are chained in
                    // order, each linked down to the next. The chain stops after linking the first
                    // registered view at or past base + itemCount. Views not present in viewsById
                    // are skipped.
                    int step = base;
                    for (; step < screen.viewOrder.size(); step++) {
                        if (screen.viewsById.containsValue(screen.viewOrder.get(step))) {
                            View next = (View) screen.viewOrder.get(step);
                            current.setNextFocusDownId(next.getId());
                            next.setNextFocusUpId(current.getId());
                            if (step >= base + itemCount)
                                break;
                            current = next;
                        }
                    }
                }
                // Spinners inside the shown range have their own listener re-run with their
                // current position, so views that depend on them are set correctly again. The null
                // parent and view are not read by this listener.
                if (enabled[position]) {
                    for (int step = 0; step < itemCount; step++) {
                        if (screen.viewOrder.get(base + step) instanceof Spinner) {
                            Spinner sp = (Spinner) screen.viewOrder.get(base + step);
                            sp.getOnItemSelectedListener().onItemSelected(null, null, sp.getSelectedItemPosition(), 0L);
                        }
                    }
                    return;
                }
            }
        }
            return;
        default: {
            ToggleSpinnerTask task = (ToggleSpinnerTask) owner;
            BaseScreen screen = task.screen;
            int count = task.count;
            if (count > 0) {
                // base は spinner の次のインデックス
                int base = 0;
                do {
                    base += 1;
                } while (screen.viewOrder.get(base - 1) != spinner);
                // remaining falls by one for each EditText met, and the flag used is enabled[count
                // - remaining]. So enabled[0] applies to the nearest EditText before the spinner,
                // enabled[1] to the next one back, and so on. Other views are passed over without
                // using a flag. The walk ends at index 0 or after count EditTexts.
                int remaining = count;
                // spinner より手前のビューを遡り、EditText ごとに有効フラグを確認する
                for (int back = 1; ; back++) {
                    int index = base - back;
                    if (index < 0 || remaining <= 0) {
                        return;
                    }
                    if (screen.viewOrder.get(index) instanceof EditText) {
                        if (!task.enabled[count - remaining]) {
                            remaining--;
                        } else {
                            remaining--;
                            EditText edit = (EditText) screen.viewOrder.get(index);
                            // The caret is restored at the larger of the two ends, so a selection
                            // collapses to a caret at its end.
                            int selectionStart = edit.getSelectionStart();
                            int selectionEnd = edit.getSelectionEnd();
                            // A selected item whose secondary is "1" makes the text visible. Any
                            // other value masks it as a password.
                            if ("1".equals(((TradeInfo) spinner.getItemAtPosition(position)).secondary)) {
                                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            } else {
                                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            }
                            // 入力種別の変更後もキャレット位置を保つ
                            edit.setSelection(Math.max(selectionStart, selectionEnd));
                        }
                    }
                }
            }
            return;
        }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
