// Stand-in for the FeliCa SDK's list of blocks to read in one command.
package com.felicanetworks.mfc;

import java.util.ArrayList;

public class BlockList {
    final ArrayList<Block> blocks = new ArrayList<>();

    public void add(Block block) {
        blocks.add(block);
    }

    public int size() {
        return blocks.size();
    }
}
