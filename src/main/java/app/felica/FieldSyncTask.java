/*
 * Moves data between one registered view, looked up by id in screen.viewsById, and the screen's
 * value fields, or hides that view. mode picks the direction: 0 reads the view into value, 1
 * writes valueBytes into an EditText, and any other mode hides the view.
 */
package app.felica;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

// FieldSyncTask.java -- View と BaseScreen.value間の双方向同期・可視状態更新 Runnable。
// mode 0:EditText/Spinner から value へ 1:valueBytes から EditText へ その他:ビューを GONE にする
public final class FieldSyncTask implements Runnable {
    public final int mode;
    public final BaseScreen screen;
    public final int id;

    public FieldSyncTask(BaseScreen target, int id, int mode)
    {
        this.mode = mode;
        this.screen = target;
        this.id = id;
    }

    @Override
    public final void run()
    {
        switch (mode) {
        case 0: { // fetchInput
            final BaseScreen parent = this.screen;
            // For an EditText, value becomes its current text. For a Spinner, value becomes the
            // secondary field of the selected TradeInfo, which is the item type SpinnerTask and
            // ToggleSpinnerTask put in their adapters. Any other view type leaves value unchanged.
            if (parent.viewsById.get(this.id) instanceof EditText) {
                parent.value = ((EditText) parent.viewsById.get(this.id)).getText().toString();
            } else if (parent.viewsById.get(this.id) instanceof Spinner) {
                parent.value = ((TradeInfo) ((Spinner) parent.viewsById.get(this.id)).getSelectedItem()).secondary;
            }
            break;
        }
        // The bytes are decoded with the platform default charset. If the id is not an EditText,
        // nothing happens.
        case 1:
            // syncPayload — バイト列を文字列に変換
            if (screen.viewsById.get(id) instanceof EditText) {
                ((EditText) screen.viewsById.get(id)).setText(new String(screen.valueBytes));
            }
            break;
        // GONE removes the view from layout entirely, so following views move up into its space.
        default: // hidePanel
            ((View) screen.viewsById.get(id)).setVisibility(View.GONE);
            break;
        }
    }
}
