/*
 * Runs one of three jobs picked by an int kind, on whatever thread posts it. Kind 0 reads a card,
 * either as NfcF through reader mode when an Android NFC adapter exists or through a Felica module
 * when none does, then checks the parsed fields held in WaonCard's statics. From those it builds a
 * Hashtable of balance, points and up to three history records. Outcomes reach the screen only
 * through the static fields CardScreen.scanResult or CardScreen.tradeData, which are set before
 * showResult is called. Kind 1 switches a SplashAnimation from its frames to loopFrames, and
 * ScheduledTask posts it with itself as target; every other kind installs a ContentHolder's
 * container as the app's content.
 */
package app.autocharge;

import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;

import java.io.IOException;
import java.util.Hashtable;

import app.felica.BaseScreen;
import app.felica.CardDate;
import app.felica.ContentHolder;
import app.felica.FelicaCard;
import app.felica.InputValidator;
import app.felica.ResourceStore;
import app.felica.SplashAnimation;
import app.felica.ViewTask;
import app.felica.WaonCard;

import waon.app.App;

public final class CardTask implements Runnable {
    /**
     * Picks the branch run executes: 0 for the card read, 1 for the animation switch, any other
     * value for the layout install.
     */
    public final int type;
    /**
     * Its expected class depends on type: a CardScreen for 0, a ScheduledTask whose own target is
     * a ViewTask for 1, and a ContentHolder otherwise; a mismatch throws ClassCastException at the
     * cast in run.
     */
    public final Object target;

    public CardTask(final int kind, final Object obj) {
        this.type = kind;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                final BaseScreen screen = (CardScreen) target;
                try {
                    // If the pause is interrupted, run returns before showResult, so the screen
                    // gets no result at all from this attempt.
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    return;
                }

                WaonCard.startTime = System.currentTimeMillis();

                // 端末側のnfc機能チェック
                int nfcState;
                {
                    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(App.instance);
                    // A null adapter counts as enabled, so a device without an Android NFC adapter
                    // goes on to the Felica module path; only an adapter that exists but is
                    // switched off gives 5.
                    boolean enabled = adapter == null || adapter.isEnabled();
                    nfcState = enabled ? 0 : 5;
                }
                // Codes used below: 0 success, 1 bad or missing reply, 2 no tag, 3 missing service
                // or busy, 4 I/O error or busy, 5 NFC switched off; the message switch at the end
                // gives only 5 and 6 their own ids.
                int result = nfcState;

                // 読取が可能な環境の時読取開始
                if (nfcState == 0) {
                    if (NfcAdapter.getDefaultAdapter(App.instance) != null) {
                        NfcF nfcF = null;
                        try {
                            // startReaderMode(true) is expected to leave the discovered tag in
                            // WaonCard.activeNfcF; if it is still null afterwards the read ends
                            // with result 2.
                            WaonCard.startReaderMode(true);
                            nfcF = WaonCard.activeNfcF;
                            if (nfcF == null) {
                                result = 2;
                            } else {
                                nfcF.connect();
                                // キーバージョンにFFFF(サービス無し)が含まれているかどうかを調べる
                                boolean hasMissingService = false;
                                byte[] idm = new byte[8];
                                byte[] transceive = WaonCard.activeNfcF.transceive(new byte[]{(byte) 6, (byte) 0, (byte) -2, (byte) 0, (byte) 0, (byte) 0});
                                // An 18-byte reply is required before bytes 2..9 are copied into
                                // idm; the later commands carry those 8 bytes at offset 2 by
                                // overwriting their zero placeholders.
                                if (transceive != null && transceive.length == 18) {
                                    System.arraycopy(transceive, 2, idm, 0, 8);
                                    transceive = new byte[]{(byte) 21, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 5, (byte) -53, (byte) 103, (byte) -49, (byte) 103, (byte) 11, (byte) 104, (byte) 75, (byte) 104, (byte) 23, (byte) 104};
                                    System.arraycopy(idm, 0, transceive, 2, 8);
                                    transceive = WaonCard.activeNfcF.transceive(transceive);
                                    if (transceive != null && transceive.length == 21) {
                                        // Bytes 11 to 20 of the 21-byte reply are read as five
                                        // 2-byte pairs (11-12 up to 19-20, so i+1 never passes
                                        // index 20); a single pair of 0xFF, 0xFF is enough for
                                        // result 3.
                                        for (int i = 11; i < transceive.length; i += 2) {
                                            if (transceive[i] == (byte) -1 && transceive[i + 1] == (byte) -1) {
                                                hasMissingService = true;
                                                break;
                                            }
                                        }
                                        if (hasMissingService) {
                                            result = 3;
                                        } else {
                                            // Built the same way as the previous command: the zero
                                            // bytes at offsets 2 to 9 are overwritten with idm
                                            // just below.
                                            transceive = new byte[]{(byte) 46, (byte) 6, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 5, (byte) -53, (byte) 103, (byte) -49, (byte) 103, (byte) 11, (byte) 104, (byte) 75, (byte) 104, (byte) 23, (byte) 104, (byte) 12, (byte) -128, (byte) 0, (byte) -128, (byte) 1, (byte) -127, (byte) 0, (byte) -127, (byte) 1, (byte) -127, (byte) 2, (byte) -126, (byte) 1, (byte) -126, (byte) 3, (byte) -126, (byte) 5, (byte) -126, (byte) 6, (byte) -126, (byte) 7, (byte) -125, (byte) 0, (byte) -124, (byte) 0};
                                            System.arraycopy(idm, 0, transceive, 2, 8);
                                            transceive = WaonCard.activeNfcF.transceive(transceive);
                                            if (transceive != null && transceive.length == 205) {
                                                byte[] blockData = new byte[192];
                                                // The reply must be exactly 205 bytes: 13 header
                                                // bytes plus 192 block bytes, so this copy ends
                                                // exactly at the last byte; parseRecord fills
                                                // WaonCard's static fields from it.
                                                System.arraycopy(transceive, 13, blockData, 0, 192);
                                                WaonCard.parseRecord(blockData);
                                                result = 0;
                                            } else {
                                                result = 1;
                                            }
                                        }
                                    } else {
                                        result = 1;
                                    }
                                } else {
                                    result = 1;
                                }
                            }
                        } catch (IOException e5) {
                            // Any IOException from connect or transceive turns into result 4,
                            // whatever the earlier replies were.
                            result = 4;
                        } finally {
                            // Runs on every outcome: the tag is closed and the static cleared, and
                            // reader mode is stopped even when no tag was found.
                            if (WaonCard.activeNfcF != null) {
                                try {
                                    WaonCard.activeNfcF.close();
                                    WaonCard.activeNfcF = null;
                                } catch (IOException e2) {
                                }
                            }
                            WaonCard.stopReaderMode();
                        }
                    } else {/*Felicaの読取 */
                        Felica module = null;
                        try {
                            // Only reached when getDefaultAdapter returns null; the Felica module
                            // is opened before the loop and closed in finally.
                            FelicaCard.showActivationError(App.instance);
                            module = App.getFelica();
                            module.open();
                            // Repeats only on busy outcomes: a key-version FelicaException of type
                            // 11 or 7 gives 3, and a read FelicaException of type 7 gives 4, and
                            // both restart from selectSystem; every other outcome leaves the loop.
                            while (true) {
                                /* 読み取り可能状況の確認 */
                                result = WaonCard.selectSystem(module);
                                // Any nonzero code from selectSystem ends the loop with that same
                                // code as the result.
                                if (result != 0) {
                                    break;
                                }
                                try {
                                    module.getKeyVersion(26561);
                                    result = 0;
                                } catch (Exception e) {
                                    if (e instanceof FelicaException
                                            && (((FelicaException) e).getType() == 11 || ((FelicaException) e).getType() == 7)) {
                                        result = 3;
                                    } else {
                                        result = 1;
                                    }
                                }
                                if (result == 3) {//ビジーの場合は再試行
                                    continue;
                                }
                                if (result == 1) {
                                    break;
                                }
                                /* カード読み取り */
                                try {
                                    WaonCard.parseRecord(WaonCard.readFelica(module));
                                    result = 0;
                                } catch (Exception e) {
                                    // Only type 7 counts as busy here, while the key-version check
                                    // above also treats type 11 as busy.
                                    if (e instanceof FelicaException && ((FelicaException) e).getType() == 7) {
                                        result = 4;
                                    } else {
                                        result = 1;
                                    }
                                }
                                if (result == 4) {//ビジーの場合は再試行
                                    continue;
                                }
                                break;
                            }
                        } catch (Exception e) {
                            // Catches failures outside the inner try blocks, such as getFelica or
                            // open throwing, and reports them as 1.
                            result = 1;
                        } finally {
                            if (module != null) {
                                try {
                                    module.close();
                                } catch (FelicaException e2) {
                                }
                            }
                            // release runs after close, whether or not close threw.
                            FelicaCard.release();
                        }
                    }
                }

                // エラーが発生したかどうかの判断をしてエラーメッセージ設定
                if (result != 0) {
                    // Codes 1 to 4, and any other nonzero code, all share the default message;
                    // return skips the data build so tradeData is not replaced.
                    switch (result) {
                        case 5:
                            CardScreen.scanResult = "KMMZ3U";
                            break;
                        case 6:
                            CardScreen.scanResult = "KMMZ3V";
                            break;
                        default:
                            CardScreen.scanResult = "KMMZ72";
                            break;
                    }
                    screen.showResult();
                    return;
                }

                // coプロ↓が01以外
                if (!"01".equals(WaonCard.issuerCode)) {
                    CardScreen.scanResult = "KMMZ73";
                    screen.showResult();
                    return;
                }

                // One of the four fields starting with "1" is enough to reject the card; a null
                // field passes this check.
                if ( // 製造番号/発給日/ホルダー名/カード券種不正
                        (WaonCard.serialNumber != null && WaonCard.serialNumber.startsWith("1")) ||
                                (WaonCard.issueDate != null && WaonCard.issueDate.startsWith("1")) ||
                                (WaonCard.holderName != null && WaonCard.holderName.startsWith("1")) ||
                                (WaonCard.cardCode != null && WaonCard.cardCode.startsWith("1"))) {
                    CardScreen.scanResult = "KMMZ74";
                    screen.showResult();
                    return;
                }

                // 読取結果データの設定
                WaonCard.startReaderMode(false);

                // ポイント明細/トランザクション記録の取得
                int t = ResourceStore.getDefinitionInt(App.instance, "TRADE_DISP_NUM");
                // t, read from the TRADE_DISP_NUM definition, sizes the history slots; row 0 and
                // row 1 of usecash hold two amounts per slot, and each record's definition chooses
                // the row later.
                int[][] usecash = new int[2][t];
                String[] tradedate = new String[t];
                String[] tradeborge = new String[t];
                Hashtable resultData = new Hashtable();
                resultData.put("moneyzandaka", InputValidator.formatMoney(String.valueOf(WaonCard.balance)));
                // Points are shown only when bonusCode and printedNumber are both "01" and both
                // dates are present; otherwise pointused and pointtatal are both "0", and the key
                // spelling is kept as the screen reads it.
                if (!"01".equals(WaonCard.bonusCode) || !"01".equals(WaonCard.printedNumber) ||
                        WaonCard.lastTransDate == null || WaonCard.lastUseDate == null) {
                    resultData.put("pointused", "0");
                    resultData.put("pointtatal", "0");
                } else {
                    resultData.put("pointused", "1");
                    int[] usevalue = InputValidator.resolveDatePair(WaonCard.lastTransDate, WaonCard.lastUseDate, WaonCard.pointsTotal, WaonCard.pointsPending);
                    // When resolveDatePair returns null, pointused stays "1" but no point amounts
                    // or date labels are added.
                    if (usevalue != null) {
                        resultData.put("point1", InputValidator.formatMoney(String.valueOf(usevalue[0])));
                        resultData.put("point2", InputValidator.formatMoney(String.valueOf(usevalue[1])));
                        // The total is the sum before formatting, for example 120 and 30 give
                        // formatMoney("150").
                        resultData.put("pointtatal", InputValidator.formatMoney(String.valueOf(usevalue[0] + usevalue[1])));
                        CardDate strTime = new CardDate(WaonCard.lastTransDate);
                        CardDate endTime = new CardDate(InputValidator.formatNow(0));
                        // The month range runs from the last transaction date to the formatNow(0)
                        // value, and its first two entries become the month-end labels for point1
                        // and point2.
                        CardDate[] countdate = InputValidator.getMonthRange(strTime, endTime);
                        String point1date = countdate[0].format("yyyy年M月末日");
                        String point2date = countdate[1].format("yyyy年M月末日");
                        resultData.put("point1date", point1date);
                        resultData.put("point2date", point2date);
                    }
                }
                // トランザクション記録から日付、取引区分、使用額を読み取る
                int datanum = 0;
                String privstype = WaonCard.historyPointer;
                // historyPointer is a binary string naming the 1-based slot of the newest record; "0"
                // or null means no history. For example, "11" gives idx 3, so the records land in
                // slots 2, 1 and 0.
                int idx = (privstype != null) ? Integer.parseInt(privstype, 2) : 0;
                if (idx != 0) {
                    // Slots are filled newest first at idx-1, then each older record goes one slot
                    // back, wrapping to t-1 after slot 0; with idx 1 and t 5 the three records
                    // land in slots 0, 4 and 3.
                    int pos = idx - 1;
                    usecash[0][pos] = WaonCard.maxBalance;
                    usecash[1][pos] = WaonCard.minBalance;
                    // The year is stored as an offset from 2005, so 19 gives 2024; month, day,
                    // hour and minute each pass through padNumber with width 2.
                    tradedate[pos] = String.valueOf(WaonCard.tranIdB + 2005) + "/" + InputValidator.padNumber(WaonCard.tranIdC, 2) + "/" + InputValidator.padNumber(WaonCard.tranIdD, 2)
                            + " " + InputValidator.padNumber(WaonCard.tranIdE, 2) + ":" + InputValidator.padNumber(WaonCard.tranIdF, 2);
                    // The record's key is the padded code followed by the cardId binary string as
                    // a decimal number, for example "101" adds "5"; the key selects the TRADE
                    // definition below.
                    tradeborge[pos] = InputValidator.padNumber(WaonCard.tranIdA, 2) + Integer.parseInt(WaonCard.cardId, 2);
                    pos = (pos == 0) ? (t - 1) : (pos - 1);
                    usecash[0][pos] = WaonCard.pointsA;
                    usecash[1][pos] = WaonCard.pointsB;
                    tradedate[pos] = String.valueOf(WaonCard.historyB + 2005) + "/" + InputValidator.padNumber(WaonCard.historyC, 2) + "/" + InputValidator.padNumber(WaonCard.historyD, 2)
                            + " " + InputValidator.padNumber(WaonCard.historyE, 2) + ":" + InputValidator.padNumber(WaonCard.historyF, 2);
                    tradeborge[pos] = InputValidator.padNumber(WaonCard.historyA, 2) + Integer.parseInt(WaonCard.cardType, 2);
                    pos = (pos == 0) ? (t - 1) : (pos - 1);
                    usecash[0][pos] = WaonCard.tranCountA;
                    usecash[1][pos] = WaonCard.tranCountB;
                    tradedate[pos] = String.valueOf(WaonCard.logA + 2005) + "/" + InputValidator.padNumber(WaonCard.logB, 2) + "/" + InputValidator.padNumber(WaonCard.logC, 2)
                            + " " + InputValidator.padNumber(WaonCard.logD, 2) + ":" + InputValidator.padNumber(WaonCard.logE, 2);
                    tradeborge[pos] = InputValidator.padNumber(WaonCard.logF, 2) + Integer.parseInt(WaonCard.issuerName, 2);
                    // Scanning stops at the first null slot, so with idx 1 and t 5 only slot 0 is
                    // read before slot 1 ends the loop.
                    for (int i3 = 0; i3 < t && tradeborge[i3] != null; i3++) {
                        // A key of "000" is skipped and does not add to the count.
                        if (!tradeborge[i3].equals("000")) {
                            // Layout of a TRADE entry: [0] is "1" for a compound record, whose [1]
                            // and [2] name two more TRADE keys; otherwise [1] is the label, [2]
                            // the TRADE_UNIT suffix and [3] the usecash row, 0 or 1.
                            String[] tmp_list = ResourceStore.getDefinitionList("TRADE" + tradeborge[i3]);
                            if (tmp_list[0].equals("1")) {
                                // 複合取引は二件として記録する
                                int next = datanum + 1;
                                String[] list_r = ResourceStore.getDefinitionList("TRADE" + tmp_list[1]);
                                String[] tmp_arr = ResourceStore.getDefinitionList("TRADE_UNIT" + list_r[2]);
                                int tmp_array3 = Integer.parseInt(list_r[3]);
                                resultData.put("trade_date_" + String.valueOf(next), tradedate[i3]);
                                resultData.put("charge_means_" + String.valueOf(next), list_r[1]);
                                // The unit definition's first item is the text put before the
                                // formatted amount.
                                resultData.put("use_val_" + String.valueOf(next), tmp_arr[0] + InputValidator.formatMoney(String.valueOf(usecash[tmp_array3][i3])));
                                list_r = ResourceStore.getDefinitionList("TRADE" + tmp_list[2]);
                                tmp_arr = ResourceStore.getDefinitionList("TRADE_UNIT" + list_r[2]);
                                tmp_array3 = Integer.parseInt(list_r[3]);
                                resultData.put("trade_date_" + String.valueOf(datanum), tradedate[i3]);
                                resultData.put("charge_means_" + String.valueOf(datanum), list_r[1]);
                                resultData.put("use_val_" + String.valueOf(datanum), tmp_arr[0] + InputValidator.formatMoney(String.valueOf(usecash[tmp_array3][i3])));
                                datanum = next;
                            } else {
                                String[] list_r = ResourceStore.getDefinitionList("TRADE_UNIT" + tmp_list[2]);
                                int tmp_array3 = Integer.parseInt(tmp_list[3]);
                                resultData.put("trade_date_" + String.valueOf(datanum), tradedate[i3]);
                                resultData.put("charge_means_" + String.valueOf(datanum), tmp_list[1]);
                                resultData.put("use_val_" + String.valueOf(datanum), list_r[0] + InputValidator.formatMoney(String.valueOf(usecash[tmp_array3][i3])));
                            }
                            datanum++;
                        }
                    }
                    // data_cnt tells the screen how many numbered trade_date_, charge_means_ and
                    // use_val_ entries exist, with compound records counted twice.
                    resultData.put("data_cnt", String.valueOf(datanum));
                } else {
                    resultData.put("data_cnt", "0");
                }
                // Stored statically before showResult, because the screen reads its data from this
                // field.
                CardScreen.tradeData = resultData;
                screen.showResult();
                break;
            }
            case 1://スライドショー終了時処理
                // Stops the first animation before setting loopFrames as the background and
                // starting it.
                final ScheduledTask blinkTask = (ScheduledTask) target;
                ((ViewTask) blinkTask.target).owner.frames.stop();
                final SplashAnimation parent = ((ViewTask) blinkTask.target).owner;
                parent.imageView.setBackground(parent.loopFrames);
                ((ViewTask) blinkTask.target).owner.loopFrames.start();
                break;
            default: {
                // Keeps the soft keyboard hidden and pans the window instead of resizing it.
                App.instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                final RelativeLayout root = new RelativeLayout(App.instance);
                root.setLayoutParams(new ViewGroup.LayoutParams(ContentHolder.FILL_PARAMS));
                root.setBackgroundColor(Color.rgb(124, 206, 245));
                final ContentHolder holder = (ContentHolder) this.target;
                root.addView(holder.container);
                // Clearing rootLayout first leaves the new RelativeLayout as its only child.
                App.rootLayout.removeAllViews();
                App.rootLayout.addView(root);
                break;
            }
        }
    }

}
