/*
 * Hands a pressed button's index to a screen that is waiting on its own monitor. When a screen is
 * current, it hides the soft keyboard, stores the index in owner.focusId, then wakes a thread
 * waiting on owner.
 */
package app.felica;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import waon.app.App;

public final class ButtonClickListener implements View.OnClickListener {
    public final BaseScreen owner;
    public final int index;

    public ButtonClickListener(BaseScreen owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void onClick(View v) {
        v.requestFocusFromTouch();
        BaseScreen owner = this.owner;
        int i = this.index;

        if (BaseScreen.current != null) {
            InputMethodManager imm = (InputMethodManager) App.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(App.rootLayout.getWindowToken(), 0);
            // The index is stored before notify, so a thread woken from waiting on owner can read
            // which button was pressed.
            owner.focusId = i;
            // notify must run while holding owner's monitor; calling it outside this block would
            // throw IllegalMonitorStateException.
            synchronized (owner) {
                owner.notify();
            }
        }
    }
}
