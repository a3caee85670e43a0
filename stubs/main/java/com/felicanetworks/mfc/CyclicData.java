// Stand-in for the FeliCa SDK's block of a cyclic (record) service (16 bytes).
package com.felicanetworks.mfc;

public class CyclicData extends Data {
    private final byte[] bytes;

    CyclicData(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public int getType() {
        return 2;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
