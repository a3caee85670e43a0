// Stand-in for a plastic e-money card held to the phone: its blocks, and its NFC-F tag answering polling, request service and read without encryption from them.
package stub;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.felicanetworks.mfc.Chip;

import java.lang.reflect.Proxy;

/**
 * The card is an image in Chip's layout (service order, 16 bytes a block). A frame is answered as a
 * FeliCa card does: [length, command, IDm, ...]; a frame for another system or IDm gets no answer,
 * which the phone reports as a lost tag.
 */
public final class PlasticCard {
    static final byte[] IDM = {0x01, 0x01, 0x0A, 0x10, 0x76, 0x54, 0x32, 0x10};
    static final byte[] PMM = {0x10, 0x0B, 0x4B, 0x42, (byte) 0x84, (byte) 0x85, (byte) 0xD0, (byte) 0xFF};

    private PlasticCard() {
    }

    /**
     * "issued": number 6900000087654321, balance 3210, points 40 and 60, owner code "01", three
     * history records (a 480 payment on 2024-05-10, a 100 point charge on 2024-05-06, a 3000 charge on
     * 2024-05-01); "owner02": the same card with owner code "10" (2), which the app does not read.
     */
    public static byte[] image(String which) {
        if (!which.equals("issued") && !which.equals("owner02")) {
            throw new IllegalArgumentException("plastic card: issued or owner02");
        }
        byte[] card = Chip.example();
        Chip.setCardNumber(card, "6900000087654321");
        Chip.setBalance(card, 3210);
        Chip.setPoints(card, 0, 40);
        Chip.setPoints(card, 1, 60);
        // The first two records hold kind, year - 2005, month, day, hour, minute; the third is
        // shifted: year - 2005, month, day, hour, minute, kind. The pointer (680B/6) names slot 1.
        record(card, 1, new int[] {1, 19, 5, 10, 12, 34}, 480, 0);
        record(card, 3, new int[] {1, 19, 5, 1, 9, 5}, 3000, 1);
        record(card, 5, new int[] {19, 5, 6, 18, 20, 1}, 100, 4);
        if (which.equals("owner02")) {
            card[Chip.offset(0x680B, 7) + 4] = (byte) 0x80;
        }
        return card;
    }

    /** A history record of 680B: six counters from byte 1, the amount (the second amount stays 0) and the 4-bit type. */
    static void record(byte[] card, int block, int[] counters, int amount, int type) {
        int at = Chip.offset(0x680B, block);
        int[] widths = {6, 7, 4, 5, 5, 6};
        int bit = 8;
        for (int i = 0; i < widths.length; i++) {
            CenterServer.setBits(card, at, bit, widths[i], counters[i]);
            bit += widths[i];
        }
        CenterServer.setBits(card, at, 59, 18, amount);
        CenterServer.setBits(card, at, 77, 17, 0);
        CenterServer.setBits(card, at, 94, 4, type);
    }

    /** The card's NFC-F tag as the phone's reader mode discovers it, marked connected as NfcF.connect() leaves it. */
    public static Tag tag(byte[] card) {
        Bundle extras = new Bundle();
        extras.putByteArray("systemcode", new byte[] {(byte) 0xFE, 0x00});
        extras.putByteArray("pmm", PMM.clone());
        INfcTag service = (INfcTag) Proxy.newProxyInstance(PlasticCard.class.getClassLoader(), new Class<?>[] {INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "transceive":
                        byte[] reply = answer(card, (byte[]) args[1]);
                        return new TransceiveResult(reply == null ? TransceiveResult.RESULT_TAGLOST : TransceiveResult.RESULT_SUCCESS, reply);
                    // The tag is always reported present here, unlike Android's NFC service, which
                    // reports a card gone once it leaves the field; here only a frame that gets no
                    // answer loses the tag.
                    case "isPresent":
                    case "isTagUpToDate":
                        return true;
                    case "getMaxTransceiveLength":
                        return 255;
                    default:
                        Class<?> type = method.getReturnType();
                        return type == boolean.class ? false : type == int.class ? 0 : null;
                    }
                });
        Tag tag = new Tag(IDM.clone(), new int[] {TagTechnology.NFC_F}, new Bundle[] {extras}, 1, 0L, service);
        tag.setConnectedTechnology(TagTechnology.NFC_F);
        return tag;
    }

    /** The card's reply to one frame, or null when it does not answer. */
    static byte[] answer(byte[] card, byte[] frame) {
        if (frame.length < 2 || (frame[0] & 255) != frame.length) {
            return null;
        }
        if (frame[1] == 0x00) {
            // Polling: system code (FF = any byte), request code, time slot.
            boolean ours = frame.length == 6 && (frame[2] == (byte) 0xFE || frame[2] == (byte) 0xFF)
                    && (frame[3] == 0x00 || frame[3] == (byte) 0xFF);
            // The request code in frame[4] is ignored here and the reply is always IDm and PMm,
            // unlike a real FeliCa card, which adds its system code to the reply for request code
            // 01 and its communication performance for 02.
            return ours ? reply(0x01, IDM, PMM) : null;
        }
        if (frame.length < 11 || !java.util.Arrays.equals(frame, 2, 10, IDM, 0, 8)) {
            return null;
        }
        int services = frame[10] & 255;
        if (frame.length < 11 + 2 * services) {
            return null;
        }
        int[] codes = new int[services];
        for (int i = 0; i < services; i++) {
            codes[i] = (frame[11 + 2 * i] & 255) | (frame[12 + 2 * i] & 255) << 8;
        }
        if (frame[1] == 0x02 && frame.length == 11 + 2 * services) {
            // Request service: a key version per service, FFFF for one the card does not have.
            byte[] versions = new byte[2 * services];
            for (int i = 0; i < services; i++) {
                boolean has = Chip.offset(codes[i], 0) >= 0;
                versions[2 * i] = (byte) (has ? 0x01 : 0xFF);
                versions[2 * i + 1] = (byte) (has ? 0x00 : 0xFF);
            }
            return reply(0x03, IDM, new byte[] {(byte) services}, versions);
        }
        if (frame[1] == 0x06 && frame.length > 11 + 2 * services) {
            // Read without encryption: block list of 2-byte (80|service index, block) or 3-byte elements.
            int count = frame[11 + 2 * services] & 255;
            byte[] blocks = new byte[16 * count];
            int at = 12 + 2 * services;
            for (int n = 0; n < count; n++) {
                if (at + 2 > frame.length || (frame[at] & 0x0F) >= services) {
                    return reply(0x07, IDM, new byte[] {(byte) 0xFF, (byte) 0xA2});
                }
                boolean shortForm = (frame[at] & 0x80) != 0;
                int service = codes[frame[at] & 0x0F];
                int number = shortForm ? frame[at + 1] & 255 : (frame[at + 1] & 255) | (at + 2 < frame.length ? frame[at + 2] & 255 : 0) << 8;
                int offset = Chip.offset(service, number);
                if (offset < 0) {
                    return reply(0x07, IDM, new byte[] {(byte) (n + 1), (byte) 0xA8});
                }
                System.arraycopy(card, offset, blocks, 16 * n, 16);
                at += shortForm ? 2 : 3;
            }
            return reply(0x07, IDM, new byte[] {0x00, 0x00, (byte) count}, blocks);
        }
        return null;
    }

    private static byte[] reply(int code, byte[]... parts) {
        int length = 2;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] reply = new byte[length];
        reply[0] = (byte) length;
        reply[1] = (byte) code;
        int at = 2;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, reply, at, part.length);
            at += part.length;
        }
        return reply;
    }
}
