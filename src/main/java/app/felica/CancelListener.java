/*
 * Cancels the dialog, exits the app through App.exitApp, and then wakes one thread that waits on
 * the monitor of the given task's o field.
 */
package app.felica;

import android.content.DialogInterface;

import waon.app.App;

/**
 * ダイアログのボタン押下でアプリを終了し、待機中のタスクに
 * 通知するイベントリスナー
 */
public final class CancelListener implements DialogInterface.OnClickListener {

    /** 通知先のタスク */
    public final app.autocharge.UiTask task;

    /**
     * イベントリスナーが親タスクと連動することを明示します．
     */
    public CancelListener(app.autocharge.UiTask task) {
        this.task = task;
    }

    /**
     * ダイアログを閉じてアプリを終了し、待機中のタスクへ通知します。
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        App.exitApp();
        // notify needs the caller to hold the monitor of task.o, so the call sits in a block
        // synchronized on that same object.
        synchronized (task.o) {
            task.o.notify();
        }
    }
}
