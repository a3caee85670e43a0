/*
 * Reader-mode callback that stores each discovered tag as an NfcF handle in WaonCard.activeNfcF.
 * When waitOnDiscovery is set, it also wakes a thread waiting on WaonCard.lock. It pairs with
 * WaonCard.startReaderMode, which waits on that lock after it enables reader mode.
 */
package app.felica;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcF;

/** 
 * NFCリーダーモードで検出したタグをNfcFとして保持するコールバックです。
 */
public final class FelicaReaderCallback implements NfcAdapter.ReaderCallback {

    public final boolean waitOnDiscovery;

    /**
     * 任意のタグを見つけた際の動作について指定します。
     * @param waitOnDiscovery trueの場合は検出時に待機中のスレッドへ通知します。
     */
    public FelicaReaderCallback(boolean waitOnDiscovery) {
        this.waitOnDiscovery = waitOnDiscovery;
    }

    /**
     * タグを見つけた際にNfcFとして保持します。
     * @param tag Androidフレームワークによる読み込み結果。
     */
    @Override
    public final void onTagDiscovered(Tag tag) {
        // Holding WaonCard.lock is required for notify, and it orders this write before the
        // waiting thread reads the field; NfcF.get yields null for a tag without NFC-F.
        synchronized (WaonCard.lock) {
            WaonCard.activeNfcF = NfcF.get(tag);
            if(waitOnDiscovery) {
                WaonCard.lock.notify();
            }
        }
    }

}
