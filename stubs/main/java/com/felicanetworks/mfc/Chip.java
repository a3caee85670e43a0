// Stand-in for the FeliCa chip in the phone: one in-memory card holding the 11 services the app reads; issued, unissued or busy; and a plastic card held to it.
package com.felicanetworks.mfc;

import java.time.LocalDate;

/**
 * The card is kept as the 640-byte image the app sends as ic_info: the services of SERVICES in that
 * order, 16 bytes per block, a purse block stored as PurseData describes. No image means the card
 * is not issued. Tests and the phone driver choose the state with issue, clear and busy.
 */
public final class Chip {
    /** Service code and block count, in image order. */
    public static final int[][] SERVICES = {{0x67CF, 7}, {0x67CB, 4}, {0x680F, 4}, {0x680B, 9}, {0x6817, 1},
            {0x684F, 2}, {0x684B, 3}, {0x688F, 2}, {0x688B, 3}, {0x68CF, 2}, {0x68CB, 3}};
    public static final int SIZE = 640;
    static final byte[] IDM = {0x01, 0x2E, 0x4C, (byte) 0xD1, 0x23, 0x45, 0x67, (byte) 0x89};
    static final byte[] IC_CODE = {0x31, 0x01};
    static final byte[] ISSUE_INFO = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99,
            (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF};

    /** While true every command on the card fails with type 7, as when another application holds it. */
    public static volatile boolean busy;
    /** A plastic card held to the phone, in the same image layout, or null: what select(1, code) reaches. */
    public static volatile byte[] held;
    private static byte[] image = example();

    private Chip() {
    }

    public static synchronized void issue(byte[] newImage) {
        image = newImage.clone();
    }

    public static synchronized void clear() {
        image = null;
    }

    /** A copy of the card, or null when it is not issued. */
    public static synchronized byte[] image() {
        return image == null ? null : image.clone();
    }

    /** Byte offset of a block in the image, or -1 when the card has no such block. */
    public static int offset(int serviceCode, int blockNo) {
        int at = 0;
        for (int[] service : SERVICES) {
            if (service[0] == serviceCode) {
                return blockNo >= 0 && blockNo < service[1] ? at + blockNo * 16 : -1;
            }
            at += service[1] * 16;
        }
        return -1;
    }

    static synchronized Data read(Block block) throws FelicaException {
        return data(image, check(block.serviceCode, block.blockNo), block.serviceCode);
    }

    /** A block of the held card; type 9 when the card has been taken away. */
    static Data readHeld(Block block) throws FelicaException {
        byte[] card = held;
        int at = offset(block.serviceCode, block.blockNo);
        if (card == null) {
            throw new FelicaException(9, "no card held");
        }
        if (at < 0) {
            throw new FelicaException(11, "no block " + Integer.toHexString(block.serviceCode) + "/" + block.blockNo);
        }
        return data(card, at, block.serviceCode);
    }

    /** A service or area of the held card, as checkService for the phone's own. */
    static void checkHeld(int code) throws FelicaException {
        if (held == null) {
            throw new FelicaException(9, "no card held");
        }
        if ((code & 0x3E) != 0 && offset(code, 0) < 0) {
            throw new FelicaException(11, "no service " + Integer.toHexString(code));
        }
    }

    private static Data data(byte[] card, int at, int serviceCode) {
        byte[] bytes = new byte[16];
        System.arraycopy(card, at, bytes, 0, 16);
        switch (serviceCode & 0x3F) {
        case 0x0F:
            return new CyclicData(bytes);
        case 0x17:
            return new PurseData(bytes);
        default:
            return new RandomData(bytes);
        }
    }

    /** A service, or an area (low six bits 0 or 1, as 0x67C1) that an issued card always has. */
    static synchronized void checkService(int code) throws FelicaException {
        if ((code & 0x3E) != 0 || image == null) {
            check(code, 0);
        } else if (busy) {
            throw new FelicaException(7, "busy");
        }
    }

    /** Writing into a card that is not issued issues it, with every other block zero. */
    static synchronized void write(int serviceCode, int blockNo, byte[] bytes) throws FelicaException {
        if (busy) {
            throw new FelicaException(7, "busy");
        }
        int at = offset(serviceCode, blockNo);
        if (at < 0 || bytes.length != 16) {
            throw new FelicaException(11, "no block " + Integer.toHexString(serviceCode) + "/" + blockNo);
        }
        if (image == null) {
            image = new byte[SIZE];
        }
        System.arraycopy(bytes, 0, image, at, 16);
    }

    private static int check(int serviceCode, int blockNo) throws FelicaException {
        if (busy) {
            throw new FelicaException(7, "busy");
        }
        int at = offset(serviceCode, blockNo);
        if (image == null || at < 0) {
            throw new FelicaException(11, "no block " + Integer.toHexString(serviceCode) + "/" + blockNo);
        }
        return at;
    }

    /**
     * An issued card: number 6900000012345678, balance 12345, points 100 and 250, codes "01",
     * issued 2024-04-01, its points written today (the point record's date, 684B block 0 bytes
     * 11-13), so both pockets lie in the current yearly period and count in full; one history record (a 5000 charge on 2024-04-02 10:30:
     * kind 1 in counter B, year - 2005 in counter A, type 1), which the history pointer (680B/6) names.
     */
    public static byte[] example() {
        byte[] card = new byte[SIZE];
        card[offset(0x67CB, 0) + 14] = (byte) 0x80;
        put(card, offset(0x67CB, 1), 3, 0x24, 0x04, 0x01);
        put(card, offset(0x67CB, 1), 14, 0x40, 0x41);
        card[offset(0x67CF, 2) + 8] = 0x40;
        put(card, offset(0x680B, 1), 0, 0x00, 0x4C, 0x0A, 0x09, 0x4F, 0, 0, 0, 0x9C, 0x40, 0xC0, 0xE4, 0x40);
        card[offset(0x680B, 6) + 3] = 0x40;
        card[offset(0x680B, 7) + 4] = 0x40;
        LocalDate today = LocalDate.now();
        put(card, offset(0x684B, 0), 11, bcd(today.getYear() % 100), bcd(today.getMonthValue()), bcd(today.getDayOfMonth()));
        card[offset(0x6817, 0) + 15] = 7;
        setCardNumber(card, "6900000012345678");
        setBalance(card, 12345);
        setPoints(card, 0, 100);
        setPoints(card, 1, 250);
        return card;
    }

    /** Two decimal digits as the card keeps a date's year, month and day: 25 as 0x25. */
    private static int bcd(int value) {
        return value / 10 * 16 + value % 10;
    }

    private static void put(byte[] card, int at, int from, int... bytes) {
        for (int i = 0; i < bytes.length; i++) {
            card[at + from + i] = (byte) bytes[i];
        }
    }

    /** The 16 digits kept as hex digits in 67CF block 0 bytes 12-15 and block 1 bytes 0-3. */
    public static String cardNumber(byte[] card) {
        StringBuilder number = new StringBuilder();
        for (int i = 12; i < 20; i++) {
            number.append(String.format("%02X", card[i] & 255));
        }
        return number.toString();
    }

    public static void setCardNumber(byte[] card, String number) {
        for (int i = 0; i < 8; i++) {
            card[12 + i] = (byte) Integer.parseInt(number.substring(i * 2, i * 2 + 2), 16);
        }
    }

    /** The purse value, little-endian in bytes 0-3 of service 6817. */
    public static int balance(byte[] card) {
        int at = offset(0x6817, 0);
        return (card[at] & 255) | (card[at + 1] & 255) << 8 | (card[at + 2] & 255) << 16 | (card[at + 3] & 255) << 24;
    }

    public static void setBalance(byte[] card, int value) {
        int at = offset(0x6817, 0);
        for (int i = 0; i < 4; i++) {
            card[at + i] = (byte) (value >>> 8 * i);
        }
    }

    /** Points of period 0 or 1: a signed 24-bit value at bytes 0-2 or 3-5 of service 684B block 0. */
    public static int points(byte[] card, int period) {
        int at = offset(0x684B, 0) + period * 3;
        return ((card[at] & 255) << 16 | (card[at + 1] & 255) << 8 | card[at + 2] & 255) << 8 >> 8;
    }

    public static void setPoints(byte[] card, int period, int value) {
        int at = offset(0x684B, 0) + period * 3;
        card[at] = (byte) (value >> 16);
        card[at + 1] = (byte) (value >> 8);
        card[at + 2] = (byte) value;
    }
}
