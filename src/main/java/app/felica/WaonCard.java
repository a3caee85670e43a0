/*
 * Static helpers and shared static state for reading a FeliCa card. startReaderMode enables NFC-F
 * reader mode and can wait on lock until FelicaReaderCallback stores activeNfcF. selectSystem
 * selects the configured system code, retrying until a timeout measured from startTime. readBlocks
 * reads a fixed list of blocks and joins them into one byte array of 16-byte records. parseRecord
 * then slices that array with parseField into the public fields. encryptAes encrypts text with an
 * AES key made by deriveKey, and saveToFile writes raw bytes to a private app file.
 */
package app.felica;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;

import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.CyclicData;
import com.felicanetworks.mfc.Data;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.PurseData;
import com.felicanetworks.mfc.RandomData;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import waon.app.App;

/**
 *  Ｆｅｌｉｃａカードの読み取り・解析に使う静的な処理と、
 *  読み取った値を保持するフィールドをまとめています。
 */
public abstract class WaonCard {

    /**
     * Written by FelicaReaderCallback under lock, and cleared by startReaderMode, by
     * stopReaderMode, and on an interrupted wait.
     */
    public static NfcF activeNfcF;
    public static boolean readerModeOn;
    /**
     * Start of the selection timeout window; selectSystem measures elapsed time from it, and
     * nothing here sets it, so the caller must set it before selecting.
     */
    public static long startTime;
    /**
     * Used as the CBC IV by encryptAes, which passes this same array on every call.
     */
    public static final byte[] zeroIv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Monitor for the reader-mode handshake: startReaderMode waits on it, and FelicaReaderCallback
     * notifies it.
     */
    public static final Object lock = new Object();
    public static String historyPointer;
    public static String bonusCode;
    public static String printedNumber;
    public static String serialNumber;
    public static String cardCode;
    public static String issuerName;
    public static String holderName;
    public static String issuerCode;
    public static String cardId;
    public static String cardType;
    public static String issueDate;
    public static Date lastUseDate;
    public static Date lastTransDate;
    
    /**
     * Set by parseRecord from the first four bytes of block 11, with their byte order reversed.
     */
    public static int balance;
    public static int pointsTotal;
    public static int pointsPending;
    public static int maxBalance;
    public static int minBalance;
    /**
     * The A to F groups of tranId, history and log fields are read from the same bit layout in
     * blocks 5, 6 and 7.
     */
    public static int tranIdA;
    public static int tranIdB;
    public static int tranIdC;
    public static int tranIdD;
    public static int tranIdE;
    public static int tranIdF;
    public static int historyA;
    public static int historyB;
    public static int historyC;
    public static int historyD;
    public static int historyE;
    public static int historyF;
    public static int logA;
    public static int logB;
    public static int logC;
    public static int logD;
    public static int logE;
    public static int logF;
    public static int pointsA;
    public static int pointsB;
    public static int tranCountA;
    public static int tranCountB;

    /**
     * バイト文字列から指定したビット領域を16進文字列に変換します。
     * @param source 入力バイト文字列
     * @param startBit 開始ビット
     * @param bitLength ビット長
     * @return 16進文字列
     */
    public static String bitsToHex(byte[] source, int startBit, int bitLength) {
        // Each byte becomes exactly two lowercase hex digits, with a leading 0 where needed, so
        // 0x0A gives 0a and 0xFF gives ff; a bit length that is not a multiple of 8 makes
        // extractBits return null, and the loop then throws.
        StringBuffer sb = new StringBuffer();
        byte[] hexRaw  = extractBits(source, startBit, bitLength);
        for(int i = 0; i < hexRaw.length; ++i) {
            sb.append((Integer.toHexString(hexRaw[i] & 0xFF).length() == 1 ? 
            "0" + Integer.toHexString(hexRaw[i] & 0xFF) : Integer.toHexString(hexRaw[i] & 0xFF)));
        }
        return sb.toString();
    }

    /**
     * バイト文字列から指定したビット領域の文字列を抽出します。
     * 
     * @param base 入力バイト文字列
     * @param start 開始ビット
     * @param bitLength ビット長
     * @return 指定したビット領域のバイト文字列
     */
    public static byte[] extractBits(byte[] base, int start, int bitLength) {
        byte[] result;
        // mask is 0xFF, parsed from the binary string.
        int i, mask = ((Integer) Integer.valueOf("11111111", 2)).intValue();
        // bitsToHex and type 1 of parseField receive this null.
        if(bitLength % 8 != 0) return null; /* ビット長がバイト単位でない */
        result = new byte[(i = bitLength / 8)];
        for(int j = 0; j < i; j++) {
            // Bytes are always taken from index 0 of base; start only shifts within each byte, so
            // it acts as a bit offset of 0 to 7.
            int current = base[j] & mask;
            if(start != 0) {
                /* 開始位置までシフトし、次のバイトの上位ビットを
                 * 下位へ詰めてから、ANDマスクで下位8ビットの領域のみを取り
                 * 出し、byteに丸め込む。
                 */
                int rem = 8 - start;
                // A nonzero start reads base[j + 1], so base needs one byte beyond the extracted
                // bytes.
                int top = (base[j + 1]) & mask; /* 次のバイトを取得 */
                int rightRotate = top >>> rem;
                int leftRotate = current << start;
                // For example, with start 3, bytes 0xAB and 0xCD give (0xAB << 3) | (0xCD >>> 5) =
                // 0x558 | 0x06 = 0x55E, which the mask cuts to 0x5E.
                int combine = leftRotate | rightRotate;
                current = combine & mask;
            } /* 追加ビットなしなら指定領域を抽出する */
            // byteValue keeps only the low 8 bits, the same as a (byte) cast.
            result[j] = (new Integer(current)).byteValue();
        } /* データ配列を呼び出し元に返す */
        return result;
    }

    /**
     * 任意のバイト文字列から指定したビット領域の意味値を取り出します。
     * 
     * @param source バイト文字列
     * @param startBit 開始ビット
     * @param bitLength 文字列ビット長
     * @return 意味値
     */
    public static Integer readBitsAsInt(byte[] source, int startBit, int bitLength) {
        /* Integer構造体の底が32ビットなので それ以上の値は扱わない */
        int i, j, integer = 0, mask = 0;

        /* 全バイトを連結して1つの整数にする */
        int frame = Integer.valueOf("11111111", 2).intValue();
        // Bytes are packed big-endian into one int, so any bytes beyond the last four are shifted
        // out.
        for(i = 0; i < source.length; i++) {
            if (i != 0) integer <<= 8;
            integer += frame & source[i];
        }

        /* 指定したビット範囲だけが立ったマスクを生成 */
        for (j = 0; j < source.length * 8; j++) {
            // The mask is built from the leftmost bit of the whole array; position j gets a 1 when
            // startBit <= j < startBit + bitLength.
            if (j != 0) {
                mask <<= 1;
            }
            if (j >= startBit && j < (startBit + bitLength)) {
                ++mask;
            }
        }
        
        /* 指定したビット領域の値を取得する */
        int away = source.length * 8 - startBit - bitLength;
        // For example, source {0x12, 0x34} with startBit 4 and bitLength 8 gives integer 0x1234,
        // mask 0x0FF0 and away 16 - 4 - 8 = 4, so the result is 0x23.
        integer = (integer & mask) >>> away;
       
        return new Integer(integer);
    }

    /**
     * 暗号化の際に使用する鍵を作成します。
     * 
     * @param source1 鍵の元データ(16バイト)
     * @param source2 XORに使うデータ(先頭8バイトを使用)
     * @return 鍵データ
     */
    public static SecretKeySpec deriveKey(byte[] source1, byte[] source2) {

        byte[] eKey;
        int i;

        // Null inputs are reported through InputValidator.showFatalErrorAndExit.
        if (source1 == null || source2 == null) {
            InputValidator.showFatalErrorAndExit();
        }
        eKey = new byte[16];

        /* source2の先頭8バイトを2回連結する */
        System.arraycopy(source2, 0, eKey, 0, 8);
        // eKey repeats source2's first 8 bytes twice, b0..b7 b0..b7; source2 needs at least 8
        // bytes and source1 at least 16, or arraycopy or the loop throws.
        System.arraycopy(source2, 0, eKey, 8, 8);

        /* source1とXORして鍵にする */
        byte[] newKey = new byte[16];
        for (i = 0; i < 16; i++) {
            newKey[i] = (byte) (source1[i] ^ eKey[i]);
        }
        // Sixteen key bytes make an AES-128 key.
        return new SecretKeySpec(newKey, "AES");
    }

    public static void stopReaderMode() {
        // Reader mode is turned off only if this class turned it on; when the adapter is missing
        // or disabled, readerModeOn and activeNfcF keep their values.
        if (readerModeOn) {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(App.instance);
            if (nfc != null && nfc.isEnabled()) {
                nfc.disableReaderMode(App.instance);
                readerModeOn = false;
                activeNfcF = null;
            }
        }
    }
    
    public static void startReaderMode(boolean waitOnDiscovery) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(App.instance);
        // The WAON_CARD_WAIT_TIMEOUT definition is read as seconds; a non-numeric value throws
        // NumberFormatException before reader mode is touched.
        int timeout = Integer.parseInt(
            ResourceStore.getDefinition(App.instance, "WAON_CARD_WAIT_TIMEOUT")
        );
        if (nfc != null && nfc.isEnabled()) {
            // The lock is taken before reader mode is enabled, so the callback, which also
            // synchronizes on lock, cannot notify before this thread waits; wait releases the lock
            // and lets the callback run. Without an adapter, or with NFC disabled, nothing
            // changes.
            synchronized(WaonCard.lock) {
                // Clearing the field first means that a null value after the wait signals that no
                // tag was found in time.
                activeNfcF = null;
                nfc.enableReaderMode(
                    App.instance, 
                    new FelicaReaderCallback(waitOnDiscovery), 
                    NfcAdapter.FLAG_READER_NFC_F | 
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, 
                    null
                );
                readerModeOn = true;
                if (waitOnDiscovery) {
                    try {
                        // wait returns on notify, on timeout, or spuriously, so callers tell a tag
                        // from a timeout by checking activeNfcF; a timeout of 0 waits until
                        // notified.
                        WaonCard.lock.wait(1000 * timeout);
                    } catch (InterruptedException e) {
                        activeNfcF = null;
                    }
                }
            }
        }
    }
  
    public static byte[] encrypt(String source, byte[] keyBytes, byte[] idm) {
        return encryptAes(source, keyBytes, idm);
    }

    /**
     * 文字列をAES/CBCで暗号化します。
     * 
     * @param source 暗号化する文字列
     * @param keyBytes 鍵の元データ
     * @param idm 鍵の元データとXORするデータ
     * @return 暗号化したバイト列
     */
    public static byte[] encryptAes(String source, byte[] keyBytes, byte[] idm) {
        final byte[] initialize;

        try {
            if (source == null) {
                InputValidator.showFatalErrorAndExit();
            }
            // Because the IV is always the shared zeroIv, the same source, key bytes and idm give
            // the same ciphertext.
            initialize = zeroIv;
            // The key is keyBytes XOR the first 8 bytes of idm, repeated twice; see deriveKey.
            final SecretKeySpec key = deriveKey(keyBytes, idm);
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(initialize));
            // getBytes uses the platform default charset; PKCS5 padding always adds 1 to 16 bytes,
            // so 20 input bytes become 32 and 16 become 32.
            return cipher.doFinal(source.getBytes());

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | 
        InvalidKeyException | InvalidAlgorithmParameterException e) {
            /* 暗号化の方式が不正な場合 */
            InputValidator.showFatalErrorAndExit();
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            /* 暗号化処理のデータや、鍵の長さが不正な場合 */
            MessageDialog dialog = new MessageDialog(
                16,
                ResourceStore.getLabel("MSG_KMMZ3J")
            );
            // Data or padding errors show message dialog 16 with the MSG_KMMZ3J label, and the app
            // exits.
            dialog.show();
            App.exitApp();
        }
        // Reached only through an error path, so the caller gets null.
        return null;
    }
    
    public static byte[] readFelica(Felica felica) throws FelicaException {
        return readBlocks(felica);
    }

    /**
     * カードに含まれる定義済のブロックからデータを読み出し、byte配列に
     * 連結して出力します。
     * 
     * @param felica Felicaクラスのインスタンス
     * @return 読み取ったデータの連結文字列
     * @throws FelicaException 読み取りに失敗した場合
     */
    public static byte[] readBlocks(Felica felica) throws FelicaException {
        /* 読み取るブロックを指定する */
        final BlockList blocks = new BlockList();
        // Twelve blocks across five service codes are requested in this order; parseRecord
        // addresses the joined result by this order as blocks 0 to 11 of 16 bytes each.
        blocks.add(new Block(0x67cb, 0x0));
        blocks.add(new Block(0x67cb, 0x1));
        blocks.add(new Block(0x67cf, 0x0));
        blocks.add(new Block(0x67cf, 0x1));
        blocks.add(new Block(0x67cf, 0x2));
        blocks.add(new Block(0x680b, 0x1));
        blocks.add(new Block(0x680b, 0x3));
        blocks.add(new Block(0x680b, 0x5));
        blocks.add(new Block(0x680b, 0x6));
        blocks.add(new Block(0x680b, 0x7));
        blocks.add(new Block(0x684b, 0x0));
        blocks.add(new Block(0x6817, 0x0));

        /* Ｆｅｌｉｃａカードを読み取ってブロック内容の配列を保持する */
        final int indexEnd;
        // dataBlock is indexed up to blocks.size(), so it must hold one entry per requested block.
        final Data[] dataBlock = felica.read(blocks);
        int i = 0;
        byte[] readBlocks = null;
        for (indexEnd = blocks.size(); i < indexEnd; ++i) {
            // Types 2, 1 and 3 are cast to CyclicData, RandomData and PurseData, and each appends
            // one segment in request order; any other type returns null and drops the bytes read
            // so far.
            if (dataBlock[i].getType() == 2) {
                CyclicData cyclic = (CyclicData) dataBlock[i];
                byte[] block = cyclic.getBytes();
                // The first call passes a null readBlocks to concatBytes.
                readBlocks = InputValidator.concatBytes(readBlocks, block);
            } else if (dataBlock[i].getType() == 1) {
                RandomData random = (RandomData) dataBlock[i];
                byte[] block = random.getBytes();
                readBlocks = InputValidator.concatBytes(readBlocks, block);
            } else if (dataBlock[i].getType() == 3) {
                PurseData purse = (PurseData) dataBlock[i];
                // Purse data is rebuilt as a 16-byte record: bytes 0-3 hold the purse value
                // (little-endian), 4-7 the cashback (little-endian), 8-13 the user data, and 14-15
                // the exec ID (big-endian).
                byte[] block = new byte[16];
                /* パースデータ(リトルエンディアン) */
                int total = (int) purse.getPurseData();
                block[3] = (byte) ((total >>> 24) & 0xff);
                block[2] = (byte) ((total >>> 16) & 0xff);
                block[1] = (byte) ((total >>> 8)  & 0xff);
                // For example, a purse value of 1000 (0x3E8) gives bytes E8 03 00 00.
                block[0] = (byte) (total & 0xff);

                /* キャッシュバックデータ(リトルエンディアン) */
                int cashBack = (int) purse.getCashBackData();
                block[7] = (byte) (cashBack >>> 24 & 0xff);
                block[6] = (byte) (cashBack >>> 16 & 0xff);
                block[5] = (byte) (cashBack  >>> 8 & 0xff);
                block[4] = (byte)  (cashBack & 0xff);

                /* ユーザーデータ6バイト */
                System.arraycopy(purse.getUserData(), 0, block, 8, 6);

                /* 実行ID(ビッグエンディアン) */
                block[14] = (byte)(purse.getExecID() >>> 8);
                block[15] = (byte)(purse.getExecID() & 0xff);
                readBlocks = InputValidator.concatBytes(readBlocks, block);
            } else {
                /* 既知以外のブロックタイプである場合は処理を中断する */
                return null;
            }
        } /* カードから取得したデータが格納された配列を返す */
        return readBlocks;
    }

    /**
     * 任意のバイト文字列から指定したビット領域の文字列を抽出し、指定した方法
     * で表現した値を返します。
     * 
     * @param base バイト文字列
     * @param type データタイプ
     * @param block ブロック番号(16バイト単位)
     * @param byteOffset ブロック内のバイトオフセット
     * @param startBit ビットフィールドの開始オフセット
     * @param lengthInBits ビットフィールドのビット長
     * @return 引数のタイプに従った意味値
     */
    public static Object parseField(byte[] base, int type, int block, int byteOffset, int startBit, int lengthInBits) {

        byte[] field; /* 指定範囲のバイトを格納する領域 */
        String s;
        int lengthInBytes, beginAt = startBit;
        // 設定値のバイト長を算出する
        if (lengthInBits % 8 == 0) {
        	// Bytes needed for the field alone, rounded up; for example, 17 bits need 3 bytes.
        	lengthInBytes = lengthInBits / 8;
        } else {
        	lengthInBytes = lengthInBits / 8 + 1;
        }
        // ビット位置と実ビット長の合計より、本来の長さとの差異を調整する
		if ((beginAt + lengthInBits) / 8 != 0 && 
		   (beginAt + lengthInBits) % 8 != 0) {
			// One more byte is added when the field's end falls inside a byte; for example,
			// startBit 5 with 17 bits gives 22 % 8 = 6, so 3 becomes 4. startBit 0 with 24 bits
			// keeps 3, and an end below bit 8 keeps 1.
			lengthInBytes += 1;
		}
		// 設定値を格納するオブジェクト領域を生成し、指定した範囲の値で上書きする
		field = new byte[lengthInBytes]; 
		// Blocks are 16 bytes, so for example block 5 at offset 7 starts the copy at base[87]; a
		// copy that runs past the end of base throws.
		System.arraycopy(base,(block * 16) + byteOffset, field, 0, lengthInBytes);
		// 先頭バイト内のビット位置に換算する
		startBit = beginAt % 8;
		
        // startBit has now been reduced to beginAt % 8. Type 0 turns the hex digits yymmdd into
        // year 2000+yy, month mm and day dd, and needs a 24-bit field to produce six digits; all
        // zeros give null, the time of day stays at the current time, and a hex letter in the
        // digits makes parseInt throw.
        if (type == 0) {
            if ((s = bitsToHex(field, startBit, lengthInBits)).equals("000000")) return null;
            int year = Integer.parseInt(s.substring(0, 2));
            int month = Integer.parseInt(s.substring(2, 4));
            int date = Integer.parseInt(s.substring(4, 6));
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, 2000 + year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DATE, date);
            return calendar.getTime();

        } else if (type == 2) {
            // Type 2 returns the field as a hex string, two digits per byte.
            return bitsToHex(field, startBit, lengthInBits);

        } else if (type == 6) {
            /* 符号付き整数を取り出す時は負数にも対応しなければならない */
            int i;
            // Type 6 packs the copied bytes big-endian, the same way readBitsAsInt does.
            int temp = 0;
            int mask = ((Integer) Integer.valueOf("11111111", 2)).intValue();
            for(i = 0; i < field.length; i++) {
                if(i != 0) temp <<= 8;
                temp += mask & field[i];
            }

            /* ビット範囲のマスクと符号ビットのマスクを生成 */
            int j = 0, mask2 = 0, mask3 = 0;
            for (j = 0; j < field.length * 8; j++) {
                if (j != 0) {
                    mask3 <<= 1;
                    mask2 <<= 1;
                }
                if (j >= startBit && j < (startBit + lengthInBits)) {
                    ++mask3;
                }
                // mask2 marks only the field's first, most significant bit, which serves as the
                // sign bit.
                if (j == startBit) {
                    ++mask2;
                }
            }

            /* 符号ビットが立っていれば範囲外の上位ビットを1で埋める */
            temp &= mask3;
            // With the sign bit set, every bit outside the field becomes 1 before the shift, which
            // sign-extends the value.
            if ((temp & mask2) != 0) {
                temp |= ~mask3;
            }

            // The arithmetic shift keeps the sign. For example, bytes FF FF FE with startBit 0 and
            // 24 bits give mask3 0xFFFFFF, and the sign bit is set, so the value becomes
            // 0xFFFFFFFE; after a shift of 0 the result is -2.
            temp = temp >> ((field.length * 8) - startBit - lengthInBits);
            return new Integer(temp);
        } else if (type == 4) {
            // Type 4 returns an unsigned Integer through readBitsAsInt.
            return readBitsAsInt(field, startBit, lengthInBits);
        } else if (type == 1) {
            // Type 1 decodes the bytes in the platform default charset; a bit length that is not a
            // multiple of 8 gives null bytes, and the String constructor throws.
            byte[] buf = extractBits(field, startBit, lengthInBits);
            s = (new String(buf));
            return s;
        } else if (type == 3) {
            // Type 3 gives the binary form of the unsigned value, padded by padString to
            // lengthInBits; for example, a 2-bit value of 1 is "1" before padding.
            return InputValidator.padString(lengthInBits, Integer.toBinaryString(
                readBitsAsInt(field, startBit, lengthInBits)
            ));
        }
        // Any other type code returns null.
        return null;
    }

    /**
     * カードから読み取った連結データを、指定したデータ構造に従っ
     * て個別のフィールドに格納します。
     * 
     * @param blocks
     *            カードから読み取った連結データ
     */
    public static void parseRecord(final byte[] blocks) {

        // Each call gives type, block, byte offset, start bit and bit length against the 16-byte
        // records in readBlocks order. The casts follow the type: 0 gives a Date, 1, 2 and 3 a
        // String, 4 and 6 an Integer. blocks must span at least 12 records (192 bytes), or a copy
        // throws.
        printedNumber = (String) parseField(blocks, 3, 0, 13, 7, 2);

        lastTransDate = (Date) parseField(blocks, 0, 1, 3, 0, 24);

        serialNumber = (String) parseField(blocks,3, 1, 12, 0, 8);
        issueDate = (String) parseField(blocks, 3, 1, 13, 0, 8);
        final String roofCodeStr = (String) parseField(blocks, 3, 1, 14, 0, 2);
        final String corpCodeStr = (String) parseField(blocks, 3, 1, 14, 4, 2);
        final String issueClassStr = (String) parseField(blocks, 3, 1, 15, 0, 2);
        final String cardTypeStr = (String) parseField(blocks, 3, 1, 15, 2, 2);
        bonusCode = (String) parseField(blocks, 3, 1, 15, 6, 2);

        String cardName = (String) parseField(blocks, 2, 2, 12, 0, 64);
        final String subCodeStr = (String) parseField(blocks, 3, 4, 8, 0, 2);

        // Blocks 5, 6 and 7 share one layout: six narrow fields in bytes 1 to 4, two wider fields
        // starting at bytes 7 and 9, and a 4-bit string at byte 11, bit 6.
        tranIdA = (Integer) parseField(blocks, 4, 5, 1, 0, 6);
        tranIdB = (Integer) parseField(blocks, 4, 5, 1, 6, 7);
        tranIdC = (Integer) parseField(blocks, 4, 5, 2, 5, 4);
        tranIdD = (Integer) parseField(blocks, 4, 5, 3, 1, 5);
        tranIdE = (Integer) parseField(blocks, 4, 5, 3, 6, 5);
        tranIdF = (Integer) parseField(blocks, 4, 5, 4, 3, 6);

        maxBalance = (Integer) parseField(blocks, 4, 5, 7, 3, 18);
        minBalance = (Integer) parseField(blocks, 4, 5, 9, 5, 17);
        cardId = (String) parseField(blocks, 3, 5, 11, 6, 4);

        historyA = (Integer) parseField(blocks, 4, 6, 1, 0, 6);
        historyB = (Integer) parseField(blocks, 4, 6, 1, 6, 7);
        historyC = (Integer) parseField(blocks, 4, 6, 2, 5, 4);
        historyD = (Integer) parseField(blocks, 4, 6, 3, 1, 5);
        historyE = (Integer) parseField(blocks, 4, 6, 3, 6, 5);
        historyF = (Integer) parseField(blocks, 4, 6, 4, 3, 6);

        pointsA = (Integer) parseField(blocks, 4, 6, 7, 3, 18);
        pointsB = (Integer) parseField(blocks, 4, 6, 9, 5, 17);
        cardType = (String) parseField(blocks, 3, 6, 11, 6, 4);

        logA = (Integer) parseField(blocks, 4, 7, 1, 0, 6);
        logB = (Integer) parseField(blocks, 4, 7, 1, 6, 7);
        logC = (Integer) parseField(blocks, 4, 7, 2, 5, 4);
        logD = (Integer) parseField(blocks, 4, 7, 3, 1, 5);
        logE = (Integer) parseField(blocks, 4, 7, 3, 6, 5);
        logF = (Integer) parseField(blocks, 4, 7, 4, 3, 6);

        tranCountA = (Integer) parseField(blocks, 4, 7, 7, 3, 18);
        tranCountB = (Integer) parseField(blocks, 4, 7, 9, 5, 17);
        issuerName = (String) parseField(blocks, 3, 7, 11, 6, 4);

        historyPointer = (String) parseField(blocks, 3, 8, 3, 0, 2);

        cardCode = (String) parseField(blocks, 3, 9, 0, 0, 8);
        issuerCode = (String) parseField(blocks, 3, 9, 4, 0, 2);
        ((Integer) parseField(blocks, 4, 9, 6, 3, 17)).toString();
        ((Integer) parseField(blocks, 4, 9, 4, 2, 17)).toString();

        // Type 6 reads these two 24-bit fields as signed, so a value whose top bit is set becomes
        // negative.
        pointsTotal = (Integer) parseField(blocks, 6, 10, 0, 0, 24);
        pointsPending = (Integer) parseField(blocks, 6, 10, 3, 0, 24);
        holderName = (String) parseField(blocks, 3, 10, 10, 0, 8);
        lastUseDate = (Date) parseField(blocks, 0, 10, 11, 0, 24);

        /* 32ビット値のバイト順を反転して格納する */
        int temp = (Integer) parseField(blocks, 4, 11, 0, 0, 32);
        // Reverses the byte order; for example, 0xE8030000 read big-endian becomes 0x000003E8 =
        // 1000.
        temp = temp >>> 24 & 0xFF | (((temp & 0xFF) << 8 | temp >>> 8 & 0xFF) << 8 | temp >>> 16 & 0xFF) << 8;
        balance = temp;
    }
    
    /**
     * Ｆｅｌｉｃａに対してシステムコードを指定して選択します。
     * 選択できなかった場合は、特定のエラーであればタイムアウト値に到達する
     * まで再試行を行います。
     * 
     * @param felica
     *            Felicaオブジェクト
     * @return 0: 成功、1: エラー、2: タイムアウト
     */
    public static int selectSystem(Felica felica) throws InterruptedException {

        // Same timeout definition as startReaderMode, converted to milliseconds.
        final int timeout = 1000 * Integer.parseInt(
            ResourceStore.getDefinition(App.instance, "WAON_CARD_WAIT_TIMEOUT")
        );

        /* システムコードを指定して選択する。失敗時は例外が発生するので捕捉する。 */
        int systemCode = Integer.parseInt(
        	ResourceStore.getDefinition(App.instance, "SYSTEM_CODE").substring(2), 16
        );
        // SYSTEM_CODE loses its first two characters and the rest is parsed as hex (0x1A2B gives
        // 6699). The loop retries until select succeeds; the timeout counts from startTime, not
        // from this call, so time spent before the call counts too.
        while (true) {
            try {
                if (System.currentTimeMillis() - startTime > timeout) {
                    return 2; /* タイムアウト */
                }
                felica.select(1, systemCode);
                break;

            } catch (FelicaException e) {
                // FelicaException types 9 and 7 are retried every 500 ms; any other
                // FelicaException or other exception returns 1 at once.
                if (e.getType()  == 9 || 
                    e.getType()  == 7) {
                    // An interrupt during the sleep throws InterruptedException, which passes to
                    // the caller.
                    Thread.sleep(500); /* ０．５秒間スリープ */
                    continue; /* 待ってから再試行する */
                } else {
                    return 1; /* その他のエラー */
                }

            } catch (Exception e) {
                return 1; /* その他のエラー */
            }
        }
        return 0;
    }
   
    public static void saveEncrypted(byte[] blocks) {
        // Passes blocks to saveToFile as given.
        saveToFile(blocks);
    }

    /**
     * 読み取ったデータをアプリ内部のファイルに書き込む。
     * @param blocks カードから読み取った生データ
     */
    public static void saveToFile(byte[] blocks) {

        OutputStream out = null;

        try {
            // Null data returns before the file is opened, so any earlier file is left as it was.
            if (blocks == null) {
                return;
            }
            /* アプリ内部ストレージにバイナリ形式で書き込む */
            out = App.instance.openFileOutput(
                "KXFZ03.dat",
                Context.MODE_PRIVATE
            );
            // MODE_PRIVATE without append truncates KXFZ03.dat, so after each call the file holds
            // only these bytes.
            out.write(blocks, 0, blocks.length);
        } catch (IOException e) {
            InputValidator.showFatalErrorAndExit();
        } finally {
            // Errors from close go to the same fatal handler as write errors.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                InputValidator.showFatalErrorAndExit();
            }
        }
        return;
    }
}
