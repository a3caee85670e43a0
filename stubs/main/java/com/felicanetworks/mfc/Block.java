// Stand-in for the FeliCa SDK's block address: a service code and a block number in it.
package com.felicanetworks.mfc;

public class Block {
    final int serviceCode;
    final int blockNo;

    public Block(int serviceCode, int blockNo) {
        this.serviceCode = serviceCode;
        this.blockNo = blockNo;
    }
}
