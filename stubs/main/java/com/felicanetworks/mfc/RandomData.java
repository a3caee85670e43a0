// Stand-in for the FeliCa SDK's block of a random-access service (16 bytes).
package com.felicanetworks.mfc;

public class RandomData extends Data {
    private final byte[] bytes;

    RandomData(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public int getType() {
        return 1;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
