// Stand-in for the FeliCa SDK's block of a purse service, split into its fields.
package com.felicanetworks.mfc;

/**
 * The 16 stored bytes are: 0-3 purse value little-endian, 4-7 cash-back value little-endian,
 * 8-13 user data, 14-15 execution id big-endian.
 */
public class PurseData extends Data {
    private final byte[] bytes;

    PurseData(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public int getType() {
        return 3;
    }

    public long getPurseData() {
        return littleEndian(0);
    }

    public long getCashBackData() {
        return littleEndian(4);
    }

    public byte[] getUserData() {
        byte[] user = new byte[6];
        System.arraycopy(bytes, 8, user, 0, 6);
        return user;
    }

    public int getExecID() {
        return (bytes[14] & 255) << 8 | bytes[15] & 255;
    }

    private long littleEndian(int at) {
        return (bytes[at] & 255L) | (bytes[at + 1] & 255L) << 8 | (bytes[at + 2] & 255L) << 16 | (bytes[at + 3] & 255L) << 24;
    }
}
